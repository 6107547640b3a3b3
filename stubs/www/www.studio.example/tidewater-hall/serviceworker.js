var CACHE_NAME = "tidewater-hall-v1";
var urlsToCache = [".", "index.html", "scenes/startup.txt", "credits.html", "description.json", "choicescript_portrait_large.jpg"];
