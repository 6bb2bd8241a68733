// App commands are plain tzgm://app/<command> links; MainActivity runs them.
document.getElementById('operations').setAttribute('data-ready', '1');
