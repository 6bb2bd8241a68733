// Remembers the start page for TZGMFast.
window.TZGMFast.put(location.pathname, document.title);
