// Loaded by every article page (HubsWebViewArticleReader.processHtml). The page's share links are
// plain hrefs (fbshare://, tweet://, sharetime://) that the app's WebViewClient handles, and the
// app fills the "Up Next" block itself through document.getElementById('upnext'); the page
// calls no function from this file.
