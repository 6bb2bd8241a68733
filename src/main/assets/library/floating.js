// Shows the back-to-top button once the page has scrolled.
addEventListener('scroll', function () {
  document.querySelector('.floating').classList.toggle('shown', scrollY > 400);
});
