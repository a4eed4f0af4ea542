/*
 * Flat set of public fields for one evaluation request: server and credentials, reference text,
 * audio format and timing, and request metadata; it holds no logic.
 */
package app.audio.model;

public class EvalParams {
    /**
     * server, appId, secretKey, coreType, refText and extraParams start null, while most other
     * string fields start empty.
     */
    public String server;
    public String appId;
    public String secretKey;
    public String coreType;
    public String userId="";
    public String refText;
    public String sessionId="";
    public String serial="";
    public int mode;
    public boolean useVad=true;
    public int retryCount;
    public boolean debug;
    /**
     * Starts at -1, while channels and bitDepth start at 0.
     */
    public int sampleRate=-1;
    public String audioType="";
    public String encoding="";
    public int channels=0;
    public int bitDepth=0;
    public String outputDir="";
    public String fileSuffix="";
    public String prefix="";
    public String tempDir="";
    public String extraParams;
    public double startTime;
    public double endTime;
    public double volume;
    public double speed;
    public String nonce="";
    public String timestamp="";
    public int timeout=0;
    public String tokenUrl="";
    public String host="";
    public String endpoint="";
    public String key="";
    public String secret="";
    public String model="";
    public String lang="";
    public String scheme="";
    public int maxLen=0;
    public String signature="";
    public String nonceStr="";
    public String requestId="";
    public String callbackUrl="";
    public String method="";
    public int retry=0;
    public String description="";
    public String caller="";
    public String tagName="";
    public String extraJson="";
    public int flagCode=0;
}
