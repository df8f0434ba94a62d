/*
 * Decides whether the selected SDK's gs32_driver folder still matches a fingerprint recorded in
 * its change log. checkDriverChange collects the expected text from change_log.md. checkMD5 then
 * builds the current fingerprint by hashing every regular file under the folder with MD5, sorting
 * by path and concatenating the hex digests. A true result means the two strings are equal after
 * stripping outer whitespace.
 */
package com.gs.ui.rev;

import com.gs.ui.preferences.DefaultPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DriverOp {


	
	public static void main(String [] args) {
		checkDriverChange("D:\\GS_IDE\\GS32_Studio_1.0.1\\");
	}
	
	public static boolean checkDriverChange(String idePath) {
		StringBuilder sb= new StringBuilder();
		
		String sdk_name = DefaultPreferences.getInstance().getPreferenceSDKName();
		
		try {
			// A missing change log or a read error leaves the expected text empty.
			String path=idePath+"/packages/"+sdk_name+"/change_log.md"; 
			File changeLogFile = new File(path);
			if (changeLogFile.exists()) {
				try (BufferedReader reader=new BufferedReader(new FileReader(changeLogFile))) {
				String line;
				while((line=reader.readLine())!=null)
				{
					// Each marker line contributes the single line after it, unless that line is
					// absent or contains '#'. Several markers are appended in file order with no
					// separator.
					if (line.contains("# Driver Mark"))
					{
						// The line read here is consumed, so a marker on this line is not itself
						// treated as a marker.
						line=reader.readLine();
						if (line == null || line.contains("#"))
						{
							continue;
						}
						sb.append(line);
					}
				}
				}
			}
		} catch (IOException ioe) {		
		}
		
		
		
		String driverPath=idePath+"/packages/"+sdk_name+"/gs32_driver";
		
		return checkMD5(driverPath,sb.toString());
	}
	
    public static boolean checkMD5(String folderPathStr, String md5Str) {
        // With no marker and an empty or missing driver folder, both sides are empty and the
        // result is true.
        String newMD5Str = MD5ALL(folderPathStr);
        return newMD5Str.strip().equals(md5Str.strip());
    }

    /**
     * Cuts the text into consecutive pieces of at most groupSize characters: "abcde" with 2 gives
     * "ab", "cd", "e".
     */
    public static List<String> splitStringIntoGroups(String input, int groupSize) {
        List<String> result = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new StringReader(input))) {
            char[] buffer = new char[groupSize];
            int charsRead;
            while ((charsRead = reader.read(buffer, 0, groupSize)) != -1) {
                result.add(new String(buffer, 0, charsRead));
            }
        } catch (Exception e) {
            // ignore
        }
        return result;
    }
    
    public static String MD5ALL(String folderPathStr) {
        ArrayList<String> folderList = new ArrayList<String>();
        Map<String, String> map = MD5Map(folderPathStr);
        for(var key :map.keySet()) {
        	folderList.add(key);
        }
        
        // Sorting the keys makes the result independent of HashMap order. Each digest is 32 hex
        // characters, so three files give a 96-character string.
        Collections.sort(folderList);
        StringBuilder sb = new StringBuilder();
        for(String name :folderList) {
        	sb.append(map.get(name));
        }
        return sb.toString();
    }
    
    public static Map<String, String> MD5Map(String folderPathStr) {
        Path folderPath = Paths.get(folderPathStr);
        return MD5Map(folderPath);
    }

	public static Map<String, String> MD5Map(Path folderPath) {
        String algorithm = "MD5";
		Map<String, String> map;
		try {
			// 遍历文件夹内的所有文件
			map = algorithmMap(folderPath, algorithm);

		} catch (NoSuchAlgorithmException | IOException e) {
			// Failing to start the walk or to find the algorithm collapses to an empty map, and so
			// to an empty fingerprint.
			map = new HashMap<>();
		}

		return map;
	}

    private static Map<String, String> algorithmMap(Path folderPath,String algorithm) throws IOException, NoSuchAlgorithmException {
    	HashMap<String, String> map = new HashMap<>();
    	
    	if (Files.isDirectory(folderPath)) {
        	Files.walk(folderPath)
			.filter(Files::isRegularFile) 
			.forEach((Path file) -> {
				try {
					// 计算文件哈希值
					String hash = calculateFileHash(file, algorithm);
					// Keys are full path strings including the folder prefix; a file that cannot
					// be hashed is printed and left out of the fingerprint.
					map.put(file.toString(), hash);
				
				} catch (IOException | NoSuchAlgorithmException e) {
					e.printStackTrace();
				}
			});
        }
    	
    	return map;
    }

    private static String calculateFileHash(Path filePath, String algorithm) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithm);
        try (InputStream fis = Files.newInputStream(filePath)) {
            byte[] buffer = new byte[8192];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
        }
        byte[] hashBytes = digest.digest();
        return bytesToHex(hashBytes);
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder hexString = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff avoids sign extension: byte -1 becomes 255 and prints "ff", while
            // byte 10 prints "a" and is padded to "0a".
            String hex = Integer.toHexString(0xff & b);
            if (hex.length() == 1) {
                hexString.append('0');
            }
            hexString.append(hex);
        }
        return hexString.toString();
    }

}
