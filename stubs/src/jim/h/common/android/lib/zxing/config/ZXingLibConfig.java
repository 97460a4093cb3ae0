// Stand-in for the jim.h zxing scanner library's config (can't be had): the scanner's options.
package jim.h.common.android.lib.zxing.config;

public class ZXingLibConfig {
	public boolean useFrontLight;
	public boolean playBeepOnDecoded;
	public boolean vibrateOnDecoded;
}
