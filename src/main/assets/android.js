// The Android platform shim: the page's calls go through MainActivity's SunshineNative bridge.
(function () {
  var next = 0;
  var waiting = {};
  // MainActivity delivers each reply's JSON text under the id of its call.
  window.__sunshineReply = function (id, text) {
    var resolve = waiting[id];
    delete waiting[id];
    if (resolve) resolve(JSON.parse(text));
  };
  window.platform = {
    call: function (method, path, body) {
      var id = ++next;
      return new Promise(function (resolve) {
        waiting[id] = resolve;
        SunshineNative.call(id, method, path, body === undefined ? null : JSON.stringify(body));
      });
    },
    open: function (which) { SunshineNative.open(which); }
  };
})();
