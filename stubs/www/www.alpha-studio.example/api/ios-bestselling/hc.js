{
  "lastmod": 1710000000,
  "games": [
    {
      "gameId": "harbor-lights",
      "title": "Harbor Lights",
      "url": "https://www.studio.example/harbor-lights/",
      "authors": ["Mara Quill"],
      "releaseDate": "2023-05-02",
      "genres": ["Mystery"],
      "shortDesc": "Keep the lighthouse burning through one foggy night.",
      "freeToWin": true,
      "series": {"coast": 1}
    },
    {
      "gameId": "iron-keep",
      "title": "Iron Keep",
      "url": "https://www.studio.example/iron-keep/",
      "authors": ["Jon Reyes"],
      "releaseDate": "2023-08-14",
      "genres": ["Fantasy"],
      "shortDesc": "Hold a mountain fortress through a long winter, now with a spring chapter.",
      "products": ["adfree", "expansion"],
      "similars": ["harbor-lights"]
    },
    {
      "gameId": "tidewater-hall",
      "title": "Tidewater Hall",
      "url": "https://www.studio.example/tidewater-hall/",
      "authors": ["Mara Quill", "Jon Reyes"],
      "releaseDate": "2023-11-20",
      "genres": ["Mystery", "Historical"],
      "shortDesc": "Return to the coast and open the old hall.",
      "series": {"coast": 2}
    }
  ]
}
