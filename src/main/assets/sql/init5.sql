CREATE TABLE IF NOT EXISTS pointsOfInterest (tRemoteID INTEGER PRIMARY KEY, tLatitude REAL, tLongitude REAL, tCategory TEXT, tThumbnail TEXT, tRating REAL, tResource TEXT, tHref TEXT, tFeatured INTEGER);
CREATE TABLE IF NOT EXISTS contents (tRemoteID INTEGER, tResource TEXT, dLanguage TEXT, dTitle TEXT, dSubtitle TEXT, dSubsubtitle TEXT, dContent TEXT, PRIMARY KEY (tRemoteID, tResource, dLanguage));
CREATE TABLE IF NOT EXISTS routes (tRemoteID INTEGER PRIMARY KEY, rDistance REAL, rAltitude REAL);
CREATE TABLE IF NOT EXISTS clusters (cX TEXT, cY TEXT, cZoom INTEGER, cCount INTEGER, cLatitude REAL, cLongitude REAL, cOffsetX REAL, cOffsetY REAL, cLatitudeB1 INTEGER, cLongitudeB1 INTEGER, cLatitudeB2 INTEGER, cLongitudeB2 INTEGER, tResource TEXT, cActiveFilters TEXT, cRemoteIDs TEXT, PRIMARY KEY (cX, cY, cZoom, tResource, cActiveFilters));
CREATE TABLE IF NOT EXISTS collection (tRemoteID INTEGER PRIMARY KEY);
CREATE TABLE IF NOT EXISTS history (tRemoteID INTEGER PRIMARY KEY, hDate TEXT);
