// Stand-in for the customer server's cloud code: the two functions the app calls
// (ParseHelper.sendUpdatePush -> "push", ParseHelper.checkServerHealth -> "checkServerHealth").
const fs = require('fs');
const path = require('path');

const PUSHES = path.join(__dirname, '..', 'run', 'pushes.jsonl');
// A server that has not updated its Servers row for this long counts as down.
const STALE_MS = 5 * 60 * 1000;

// params: {channels: [...], data: {...}}. Records the request in pushes.jsonl (the
// installations with a device token are recorded again by the push adapter), then sends it.
Parse.Cloud.define('push', async request => {
  const { channels, data } = request.params;
  fs.appendFileSync(PUSHES, JSON.stringify({ source: 'cloud', channels, data }) + '\n');
  await Parse.Push.send({ channels, data }, { useMasterKey: true });
  return 'push sent to ' + (channels || []).join(',');
});

// No params. Marks every Servers row that is up but stale as down, then
// returns the counts {up, down}.
Parse.Cloud.define('checkServerHealth', async () => {
  const servers = await new Parse.Query('Servers').limit(1000).find({ useMasterKey: true });
  const now = Date.now();
  let up = 0;
  for (const s of servers) {
    if (s.get('isUp') && now - s.updatedAt.getTime() > STALE_MS) {
      s.set('isUp', false);
      await s.save(null, { useMasterKey: true });
    }
    if (s.get('isUp')) up++;
  }
  return { up, down: servers.length - up };
});
