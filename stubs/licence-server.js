// Stand-in for the licence server that the app's maker runs (CustomerParseContent.getCustomerKeys
// asks it for classes/AllCustomers/<licence key>). This stand-in ALWAYS REFUSES: it answers every
// request with 404 {"code":101,"error":"Object not found."} and never issues a key.
// HTTPS on 127.0.0.1:1338 only, with the same certificate as server.js.
const fs = require('fs');
const path = require('path');
const https = require('https');

const pfx = fs.readFileSync(path.join(__dirname, 'run', 'server.p12'));

https.createServer({ pfx, passphrase: 'changeit' }, (req, res) => {
  res.writeHead(404, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify({ code: 101, error: 'Object not found.' }));
}).listen(1338, '127.0.0.1', () => {
  console.log('licence stand-in (always refuses) at https://127.0.0.1:1338/');
});
