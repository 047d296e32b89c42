// Android notices for the page, each through FrozenatAndroid.request.
(function () {
  var app = window.FrozenatAndroid;
  if (!app || app.noticeStatus) return;
  app.noticeStatus = function () { return app.request('androidNoticeStatus'); };
  app.noticePermission = function () { return app.request('androidNoticePermission'); };
  app.noticeOffer = function () { return app.request('androidNoticeOffer'); };
  app.noticePost = function (kind) { return app.request('androidNoticePost', { kind: kind }); };
  app.noticeToken = function () { return app.request('androidNoticeToken'); };
  app.noticeBind = function (user, token) {
    return app.request('androidNoticeBind', { user: user, token: token });
  };
  app.noticeClear = function () { return app.request('androidNoticeClear'); };
})();
