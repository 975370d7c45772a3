package com.inmobi.adtracker.androidsdk.events;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
	
	/**
	 * The request body is data. The response body is never read and the status code is not
	 * checked.
	 */
	public static void postData(String url,String data) 
			throws IOException
	{
		URL address=new URL(url);
		
         HttpURLConnection connection=(HttpURLConnection)address
        		                            .openConnection();
        try {
         //set doOutput to true to describe that we are going to 
         //transmit data
        connection.setDoOutput(true);
       
        //set doInput to false to describe that we wont be reading data
        connection.setDoInput(false);
        
        // No charset is given, so the platform default encoding is used.
        OutputStreamWriter writer=
        		new OutputStreamWriter(connection.getOutputStream());
        
        //write the data
        writer.write(data);
        
        //flush the stream
        writer.flush();
        
        
        // The request is sent only once the response code is read below.
        writer.close();
        
      //reading the response code completes the request
       connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
   
		
	}

}
