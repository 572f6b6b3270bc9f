package dev.harbor.app;

/**
 * Small presentation decisions — which glyph a notice wears, whether a result
 * can unfold, what a run of calls reads as — reduced to the values the caller
 * then paints. Nothing here touches Android.
 */
final class Look {
  private Look() {
  }

  /** {@code value}, or {@code fallback} when that is null or empty. */
  static String or(String value, String fallback) {
    return value == null || value.isEmpty() ? fallback : value;
  }

  /** The glyph a notice wears for its {@code kind}. */
  static String noticeGlyph(String kind) {
    // A switch on a null String throws, so null maps to "" and gets the default glyph, like any
    // unknown kind.
    switch (kind == null ? "" : kind) {
      case "alert": return "\ue077";
      case "clock": return "\ue087";
      case "monitor": return "\ue11d";
      case "process": return "\ue038";
      case "worktree": return "\ue40a";
      case "webhook": return "\ue374";
      case "folder": return "\ue0d7";
      case "bot": return "\ue1bb";
      case "users": return "\ue1a4";
      case "restart": return "\ue149";
      case "captcha": return "\ue1a0";
      case "fork": return "\ue28d";
      case "wake": return "\ue03a";
      case "report": return "\ue1bb";
      case "lock": return "\ue10b";
      case "started": return "\ue13c";
      case "sent": return "\ue152";
      default: return "\ue226";
    }
  }

  /** The captcha glyph — one for the joined state, another otherwise. */
  static String captchaGlyph(String state) {
    // Only the exact "joined" state picks the first glyph; null or anything else gets the other.
    return "joined".equals(state) ? "\ue1a0" : "\ue402";
  }

  /**
   * Whether a tool call shows chevrons and opens a body: it has a result
   * reference that is not an http link, and no result text of its own.
   */
  static boolean expandable(String resultUrl, String resultText) {
    // startsWith("http") also matches https. A null or empty url never expands, and a null or
    // empty result text counts as none.
    return resultUrl != null && !resultUrl.isEmpty() && !resultUrl.startsWith("http")
        && (resultText == null || resultText.isEmpty());
  }

  /** The count line a run of calls collapses into, read the way a reader says it. */
  static String runLabel(int calls) {
    // 1 gives "1 tool call"; 0 and 3 give "0 tool calls" and "3 tool calls".
    return calls + (calls == 1 ? " tool call" : " tool calls");
  }

  /** Which glyph marks a bubble's sender — one for the phone, another for everyone else. */
  static String senderGlyph(String sender) {
    return "phone".equals(sender) ? "\ue163" : "\ue11d";
  }

  /** The glyph a tool call wears: one while it runs, then one for failure or success. */
  static String toolGlyph(boolean resultArrived, boolean failed) {
    if (!resultArrived) return "\ue10a";
    return failed ? "\ue084" : "\ue226";
  }

  /** The tone a tool call borrows from its outcome, or none while it runs. */
  static String toolTone(boolean resultArrived, boolean failed) {
    // An empty string means no tone while the call runs.
    if (!resultArrived) return "";
    return failed ? "red" : "green";
  }
}
