package app.core.util;

import android.content.Context;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;

/**
 * The S3 bucket that uploads go to, the client for it, and the TransferUtility that runs the
 * uploads. Both are made once per process.
 *
 * The system property school.s3.url ("http://host:port") points the client at another
 * S3-compatible server; keys are then addressed as "/bucket/key" under it.
 */
public class S3Helper {

    public static String bucket = "udteschool";

    private static AmazonS3Client s3Client;
    private static TransferUtility transferUtility;

    public static synchronized AmazonS3Client getS3Client(Context context) {
        if (s3Client == null) {
            s3Client = new AmazonS3Client(new AnonymousAWSCredentials(), Region.getRegion(Regions.AP_SOUTH_1));
            String endpoint = System.getProperty("school.s3.url");
            if (endpoint != null) {
                s3Client.setEndpoint(endpoint);
                s3Client.setS3ClientOptions(S3ClientOptions.builder().setPathStyleAccess(true).build());
            }
        }
        return s3Client;
    }

    public static synchronized TransferUtility getTransferUtility(Context context) {
        AmazonS3Client client = getS3Client(context);
        if (transferUtility == null) {
            transferUtility = TransferUtility.builder()
                    .context(context.getApplicationContext())
                    .s3Client(client)
                    .defaultBucket(bucket)
                    .build();
        }
        return transferUtility;
    }
}
