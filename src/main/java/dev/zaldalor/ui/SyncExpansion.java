package dev.zaldalor.ui;

/**
 * owner holds the expanded song; an empty string means collapsed.
 */
public final class SyncExpansion {
  private String owner = "";

  public boolean update(boolean attached, String song) {
    // Collapses and returns true only when something was expanded and no panel is attached any
    // more or the song changed.
    if (owner.isEmpty() || attached && owner.equals(song)) return false;
    collapse();
    return true;
  }

  public boolean toggle(String song) {
    if (!hasSong(song) || expandedFor(song)) {
      collapse();
      return false;
    }
    return reveal(song);
  }

  public boolean reveal(String song) {
    if (!hasSong(song) || expandedFor(song)) return false;
    owner = song;
    return true;
  }

  public boolean expandedFor(String song) {
    return !owner.isEmpty() && owner.equals(song);
  }

  public void collapse() {
    owner = "";
  }

  private static boolean hasSong(String song) {
    return song != null && !song.isBlank();
  }
}
