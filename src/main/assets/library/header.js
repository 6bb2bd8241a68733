// Marks the header once the page is scrolled.
addEventListener('scroll', function () {
  document.getElementById('header').classList.toggle('scrolled', scrollY > 0);
});
