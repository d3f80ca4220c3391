/*
 * Gives the web layer one Capacitor method that copies the given text to the system clipboard as
 * plain text and answers {ok: true} once done.
 */
package hk.priteno.noirpeak;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeClipboard")
public class NativeClipboardPlugin extends Plugin {
  /**
   * Copy text to the system clipboard on the UI thread.
   */
  @PluginMethod
  public void write(PluginCall call) {
    String text = call.getString("text");
    // A missing text is rejected at once, but an empty string is still copied.
    if (text == null) {
      call.reject("no text");
      return;
    }
    // The call is resolved or rejected inside the UI-thread task, so the promise settles only
    // after the copy has been tried.
    getActivity().runOnUiThread(() -> {
      try {
        ClipboardManager clipboard =
            (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null) {
          call.reject("no clipboard");
          return;
        }
        clipboard.setPrimaryClip(ClipData.newPlainText("NyxPeak", text));
        JSObject out = new JSObject();
        out.put("ok", true);
        call.resolve(out);
      } catch (Exception error) {
        call.reject("copy failed", error);
      }
    });
  }

}
