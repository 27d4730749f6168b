/*
 * Turns packaged asset files and raw byte arrays into strings, swallowing read and decode errors.
 */
package unbalance;

import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

class FileData {
	/**
	 * Appends a newline after each line, so any line ending becomes \n and the text ends with one.
	 * On an IOException it returns what was read so far, possibly empty.
	 */
	public static String getAssetsFileData(String fname, String encode){
        Resources rsc	= Main.app().getResources();
        AssetManager manager = rsc.getAssets();
        String	sbuf		= new String();
        StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		try{
            InputStream inStream = manager.open(fname);
            reader = new BufferedReader(new InputStreamReader(inStream, encode));
            while((sbuf = reader.readLine())!= null){
            	builder.append(sbuf + "\n");
            }
		}catch(IOException e){

		} finally {
			try { if (reader != null) reader.close(); } catch(IOException ex){}
		}
        return builder.toString();
    }

	/**
	 * Any decoding error gives an empty string.
	 */
	public static String getUtf8StringData(byte[] buf, String encode) {
		String str = "";
		try {
			str = new String(buf, encode);
			str = str.replace("\\n", "\n");	// 改行のエスケープ('\'+'n')を改行に変換
		}
		catch(Exception ex) { }
		return str;
	}
}
