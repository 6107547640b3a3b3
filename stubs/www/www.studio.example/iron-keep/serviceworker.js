var CACHE_NAME = "iron-keep-v1";
var urlsToCache = [".", "index.html", "scenes/startup.txt", "credits.html", "description.json", "choicescript_portrait_large.jpg"];
