{
  "lastmod": 1710000000,
  "ratings": {
    "harbor-lights": {"rated0": 0, "rated1": 0, "rated2": 0, "rated3": 0, "rated4": 1, "rated5": 1, "rated6": 2, "rated7": 3, "rated8": 6, "rated9": 5, "rated10": 5, "count": 23, "weighted": 8.1, "average": "8.22"},
    "iron-keep": {"rated0": 0, "rated1": 0, "rated2": 1, "rated3": 0, "rated4": 1, "rated5": 2, "rated6": 2, "rated7": 3, "rated8": 2, "rated9": 1, "rated10": 1, "count": 13, "weighted": 6.5, "average": "6.62"},
    "tidewater-hall": {"rated0": 0, "rated1": 0, "rated2": 0, "rated3": 0, "rated4": 0, "rated5": 1, "rated6": 1, "rated7": 1, "rated8": 2, "rated9": 2, "rated10": 1, "count": 8, "weighted": 7.2, "average": "7.88"}
  }
}
