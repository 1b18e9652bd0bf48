// Local stand-in for the customer's Parse server: the real parse-server package on
// PostgreSQL, served over HTTPS on 127.0.0.1 only, with the push and e-mail
// stand-ins (push-adapter.js, mail-adapter.js) and the cloud code stand-in (cloud/main.js).
// Started by start.sh; runtime files go to stubs/run/.
process.env.PARSE_SERVER_LOGS_FOLDER = 'null';

const fs = require('fs');
const path = require('path');
const https = require('https');
const express = require('express');
const { ParseServer } = require('parse-server');

const RUN = path.join(__dirname, 'run');
const URL = 'https://127.0.0.1:1337/parse';

const server = new ParseServer({
  databaseURI: 'postgres://parse:parse@127.0.0.1:5432/parse',
  cloud: path.join(__dirname, 'cloud', 'main.js'),
  appId: 'scadaalarm-app',
  clientKey: 'scadaalarm-client',
  restAPIKey: 'scadaalarm-rest',
  masterKey: 'scadaalarm-master',
  dotNetKey: 'scadaalarm-dotnet',
  serverURL: URL,
  publicServerURL: URL,
  appName: 'ScadaAlarm',
  allowClientClassCreation: true,
  // Users readable by every user, e-mail included, as the app's user lists and log events expect.
  enforcePrivateUsers: false,
  protectedFields: { _User: { '*': [] } },
  // A reset request for an unknown e-mail is answered with an error, which the app reports.
  passwordPolicy: { resetPasswordSuccessOnInvalidEmail: false },
  // Else parse-server merges its default ('email' hidden) back into the list above.
  protectedFieldsOwnerExempt: false,
  push: { adapter: require('./push-adapter') },
  emailAdapter: require('./mail-adapter'),
});

server.start().then(() => {
  const app = express();
  app.use('/parse', server.app);
  const pfx = fs.readFileSync(path.join(RUN, 'server.p12'));
  https.createServer({ pfx, passphrase: 'changeit' }, app).listen(1337, '127.0.0.1', () => {
    console.log('parse-server running at ' + URL + '/');
  });
}).catch(e => {
  console.error(e);
  process.exit(1);
});
