// The bell opens the app's article notification settings through tzgm://app/notifications.
document.querySelector('.bell').setAttribute('title', '新文章提醒');
