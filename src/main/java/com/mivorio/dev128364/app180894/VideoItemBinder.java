package com.mivorio.dev128364.app180894;

/**
 * Binds a video row: the videos have the columns of a feed item that a row shows (title, summary,
 * pubdate, thumb).
 */
public class VideoItemBinder extends ItemBindingUtilsImpl {
}
