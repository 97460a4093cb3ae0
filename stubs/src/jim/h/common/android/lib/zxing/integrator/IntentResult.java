// Stand-in for the jim.h zxing scanner library's scan result (can't be had).
package jim.h.common.android.lib.zxing.integrator;

public final class IntentResult {

	private final String contents;

	IntentResult(String contents) {
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}
}
