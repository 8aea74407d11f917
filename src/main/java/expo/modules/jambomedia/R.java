package expo.modules.jambomedia;

@SuppressWarnings("unused")
public final class R {
  private R() {
  }
}
