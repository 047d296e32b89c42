// Page side of the FrozenatNative bridge, injected at document start into every portal frame.
(function () {
  if (window.FrozenatAndroid || !window.FrozenatNative) return;
  var pending = {};
  var next = 0;

  FrozenatNative.addEventListener('message', function (event) {
    var reply = JSON.parse(event.data);
    var waiting = pending[reply.replyTo];
    if (!waiting) return;
    delete pending[reply.replyTo];
    if (reply.ok) waiting.resolve(reply);
    else waiting.reject(new Error(reply.error));
  });

  // Posts {id, type, ...fields} and resolves with the reply whose replyTo is that id.
  function request(type, fields) {
    var message = Object.assign({}, fields, { id: 'fzn-' + Date.now() + '-' + (++next), type: type });
    return new Promise(function (resolve, reject) {
      pending[message.id] = { resolve: resolve, reject: reject };
      FrozenatNative.postMessage(JSON.stringify(message));
    });
  }

  window.FrozenatAndroid = {
    request: request,
    // Called by the app with its display info whenever the scale changes.
    applyDisplay: function (display) {
      window.FrozenatAndroid.display = display;
      document.documentElement.style.zoom = String(display.current_scale);
    }
  };

  // A WebView prints nothing by itself: the frame's document goes to Android printing.
  window.print = function () {
    request('printHtml', {
      html: '<!DOCTYPE html>' + document.documentElement.outerHTML,
      baseUrl: location.href,
      title: document.title
    }).catch(function (error) { alert(error.message); });
  };
})();
