package expo.modules.jambogoogle;

public final class R {
  private R() {
  }
}
