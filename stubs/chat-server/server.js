// Stand-in for the app's chat server, which no registry serves: a Socket.IO 4 server that keeps
// messages, nicknames and reports in memory and answers the events that the app emits.
// Start: PORT=3000 node server.js (PORT defaults to 3000).
const { Server } = require('socket.io');

const port = Number(process.env.PORT || 3000);
const io = new Server(port);
const messages = []; // oldest first; _id grows with each message
const reports = [];
const nicknames = new Map(); // socket id -> nickname it holds
let nextId = 1;

io.on('connection', (socket) => {
  socket.on('userValidation', (data) => {
    const status = reports.filter((r) => r.uid === data.uid).length;
    socket.emit('validation_answer', [{ status }]);
  });

  socket.on('chooseNickname', (data) => {
    const taken = [...nicknames].some(([id, name]) => id !== socket.id && name === data.username);
    if (!taken) nicknames.set(socket.id, data.username);
    socket.emit('get_nickname', !taken);
  });

  // false: the newest page (up to 25); {t: 1, v}: up to 15 older than _id v; {t: 0, v}: up to 15
  // newer. Each page oldest first.
  socket.on('get_messages', (page) => {
    if (!page) return socket.emit('set_messages', messages.slice(-25));
    const v = Number(page.v);
    socket.emit('set_messages', page.t === 1
      ? messages.filter((m) => m._id < v).slice(-15)
      : messages.filter((m) => m._id > v).slice(0, 15));
  });

  socket.on('new_message', (data) => {
    const { message, user, time, chargin, bl, uid } = data;
    const msg = { _id: nextId++, user, message, uid, bl, time, chargin };
    messages.push(msg);
    socket.broadcast.emit('set_message', [msg]);
  });

  socket.on('send_report_user', (report) => reports.push(report));

  socket.on('disconnect', () => nicknames.delete(socket.id));
});

console.log(`chat server stand-in listening on port ${port}`);
