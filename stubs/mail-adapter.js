// Stand-in for an e-mail service: no mail leaves the machine. Each mail parse-server
// would send is recorded as one JSON line in stubs/run/mails.jsonl
// ({"type", "to", "subject" or "link"}).
const fs = require('fs');
const path = require('path');

const FILE = path.join(__dirname, 'run', 'mails.jsonl');

function record(line) {
  try {
    fs.appendFileSync(FILE, JSON.stringify(line) + '\n');
  } catch (e) {
    console.error('mail stand-in could not record a mail', e);
  }
  return Promise.resolve();
}

function userMail(user) {
  return user.get('email') || user.get('username');
}

module.exports = {
  sendVerificationEmail({ link, user }) {
    return record({ type: 'verification', to: userMail(user), link });
  },
  sendPasswordResetEmail({ link, user }) {
    return record({ type: 'passwordReset', to: userMail(user), link });
  },
  sendMail({ to, subject }) {
    return record({ type: 'mail', to, subject });
  },
};
