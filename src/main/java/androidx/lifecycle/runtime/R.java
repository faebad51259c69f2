package androidx.lifecycle.runtime;

/** @noinspection all*/
public final class R {
  private R() {}

  public static final class id {

    public static final int view_tree_lifecycle_owner = 0x7f0b02c8;

    private id() {}
  }
}
