// Injected into the tab browser's pages (TabBrowsers.kt). It looks for a Guitar Pro download
// button, brings it into view and rings it, and tells the app whether the page has one through
// window.webkit.messageHandlers.ugassist ({ found: true | false }).
(function () {
  'use strict';
  if (window.__ugassist) return;
  window.__ugassist = true;

  let reported = null;
  let ringed = null;

  function downloadButton() {
    const controls = document.querySelectorAll('a, button, [role="button"]');
    for (const el of controls) {
      const text = (el.textContent || '').trim().toLowerCase();
      const href = (el.getAttribute('href') || '').toLowerCase();
      if (!/download/.test(text + ' ' + href)) continue;
      // The button itself, or the small box around it, names Guitar Pro.
      const box = (el.parentElement && el.parentElement.parentElement) || el;
      const around = (box.textContent || '').slice(0, 400).toLowerCase();
      if (/guitar pro|\.gp[x345]?\b/.test(text + ' ' + href + ' ' + around) && el.offsetParent !== null) return el;
    }
    return null;
  }

  function look() {
    const button = downloadButton();
    if (button && button !== ringed) {
      ringed = button;
      button.scrollIntoView({ block: 'center', behavior: 'smooth' });
      button.style.outline = '3px solid #F2A93B';
      button.style.outlineOffset = '3px';
    }
    const found = !!button;
    if (found !== reported) {
      reported = found;
      window.webkit.messageHandlers.ugassist.postMessage({ found: found });
    }
  }

  // The site draws its pages after loading, so look again when the page changes.
  let pending = null;
  new MutationObserver(() => {
    clearTimeout(pending);
    pending = setTimeout(look, 400);
  }).observe(document.documentElement, { childList: true, subtree: true });
  look();
})();
