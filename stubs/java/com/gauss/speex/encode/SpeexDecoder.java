/* Stand-in for the com.gauss Speex codec (native, not available here): only the completion callback type its player uses. */
package com.gauss.speex.encode;

public class SpeexDecoder {

	public interface SpeexCompletionListener {
		void onCompletion();
	}
}
