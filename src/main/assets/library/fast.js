// Keeps visited page snippets in localStorage; MainActivity.clearWebCache calls TZGMFast.clear().
window.TZGMFast = {
  prefix: 'tzgm-fast:',
  put: function (key, value) { localStorage.setItem(this.prefix + key, value); },
  clear: function () {
    for (var index = localStorage.length - 1; index >= 0; index--) {
      var key = localStorage.key(index);
      if (key && key.indexOf(this.prefix) === 0) localStorage.removeItem(key);
    }
  }
};
