package com.zalvorio.musikdj2019;

/**
 * The descriptive fields that a playlist manager copies from the playlist it expands onto the
 * builder (four per manager); the built playlist carries them on.
 */
abstract class PlaylistDetails {
	public String author, artwork, genre, language, basePath, options, extras, description, title, subtitle,
			imageUrl, creator, location, info, annotation, metadata, source, category, artworkUrl, showText,
			showUrl, host, date, version, coverArt, image;
	public int flags, currentTrack, position;

	void copyDetails(PlaylistDetails from) {
		author = from.author;
		artwork = from.artwork;
		genre = from.genre;
		language = from.language;
		basePath = from.basePath;
		options = from.options;
		extras = from.extras;
		description = from.description;
		title = from.title;
		subtitle = from.subtitle;
		imageUrl = from.imageUrl;
		creator = from.creator;
		location = from.location;
		info = from.info;
		annotation = from.annotation;
		metadata = from.metadata;
		source = from.source;
		category = from.category;
		artworkUrl = from.artworkUrl;
		showText = from.showText;
		showUrl = from.showUrl;
		host = from.host;
		date = from.date;
		version = from.version;
		coverArt = from.coverArt;
		image = from.image;
		flags = from.flags;
		currentTrack = from.currentTrack;
		position = from.position;
	}
}
