package com.zalvorio.musikdj2019;

/** How AudioService plays a track; tracks are streamed. */
public enum PlayerType {
	STREAM
}
