/**
 * A media element that a size list (ListScreen mode 4) plays: its "<mc,...>" command.
 */
interface MediaPlayerListener{
    /**
     * Media's command ends in CR LF; Net.fetch trims a line before adding its own.
     */
    String getCommand();
}
