// Stand-in for the Alibaba NLS SDK's NlsClient: makes speech synthesis requests (synthesised on this machine).
package com.alibaba.idst.util;

public class NlsClient {
    public SpeechSynthesizer createSynthesizerRequest(SpeechSynthesizerCallback callback) {
        return new SpeechSynthesizer(callback);
    }
}
