/*
 * Callbacks for per-track actions, each taking the track's position in the list.
 */
package tj.fsociety.zk;

public interface SongActionListener {
    void toggleInPlaylist(int position);
    void downloadTrack(int position);
    void downloadTrackWithProgress(int position);
}
