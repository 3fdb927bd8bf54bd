// The screens: poll() shows the one that fits the status; the report is pushed on ui.stack.
var ui = { status: null, stack: [] };

function button(label, action) {
  var b = document.createElement('button');
  b.textContent = label;
  b.onclick = action;
  return b;
}

function text(tag, content) {
  var e = document.createElement(tag);
  e.textContent = content;
  return e;
}

function render() {
  var screen = document.getElementById('screen');
  screen.replaceChildren.apply(screen, ui.stack[ui.stack.length - 1]());
}

// Calls the platform; an error reply shows its body.error and gives null.
async function call(method, path, body) {
  var reply = await platform.call(method, path, body);
  document.getElementById('error').textContent = reply.status < 300 ? '' : reply.body.error;
  return reply.status < 300 ? reply.body : null;
}

function home() {
  var s = ui.status;
  if (!s.signedIn) return [text('p', 'Sign in to share reports with your partners.'),
    button('Sign in', function () { call('POST', '/local/signin/browser'); })];
  if (!s.onboardingComplete) return [text('p', 'Turn on the Sunshine monitor in the accessibility settings.'),
    button('Accessibility settings', function () { platform.open('accessibility'); }),
    button('App info', function () { platform.open('app-info'); })];
  return [text('p', 'Sunshine is on.'),
    button('Test warning', function () { call('POST', '/local/warning/test'); }),
    button('Next report', showReport)];
}

async function showReport() {
  var body = await call('GET', '/local/report');
  if (!body) return;
  ui.stack.push(function () {
    return [text('h2', 'Next report'), text('p', body.items.length ? '' : 'Nothing yet.')]
      .concat(body.items.map(function (item) { return text('p', new Date(item.time).toLocaleString() + ': ' + item.text); }))
      .concat([button('Back', pop)]);
  });
  render();
}

function pop() {
  if (ui.stack.length > 1) ui.stack.pop();
  render();
}

async function poll() {
  var status = await call('GET', '/local/status');
  if (!status) return;
  ui.status = status;
  ui.stack = [home];
  render();
}

poll();
document.addEventListener('visibilitychange', function () { if (!document.hidden) poll(); });
