// Stand-in for the push service (GCM), which can't be had here. Delivers nothing:
// it records each push it is handed as one JSON line in stubs/run/pushes.jsonl
// ({"data", "where" or "channels" if present, "installations": count}) and reports
// every installation as transmitted.
const fs = require('fs');
const path = require('path');

const FILE = path.join(__dirname, 'run', 'pushes.jsonl');

module.exports = {
  getValidPushTypes() {
    return ['android', 'ios'];
  },
  send(body, installations) {
    try {
      const line = { data: body.data };
      if (body.where) line.where = body.where;
      if (body.channels) line.channels = body.channels;
      line.installations = installations.length;
      fs.appendFileSync(FILE, JSON.stringify(line) + '\n');
    } catch (e) {
      console.error('push stand-in could not record a push', e);
    }
    return Promise.resolve(installations.map(i => ({
      transmitted: true,
      device: { deviceType: i.deviceType, deviceToken: i.deviceToken },
    })));
  },
};
