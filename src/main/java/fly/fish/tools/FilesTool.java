package fly.fish.tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import fly.fish.asdk.MyApplication;

public class FilesTool {

    /**
     * 渠道信息：assets/publisher.txt 的第一行，如 asdk_1001_xx
     */
    public static String getPublisherStringContent() {
        // Opens assets through the static context, so this works only after MyApplication.onCreate
        // has run. Try-with-resources closes the reader on both return paths, and a read failure
        // is printed and gives an empty result instead of throwing.
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(MyApplication.context.getAssets().open("publisher.txt"), "UTF-8"))) {
            return reader.readLine().trim();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
