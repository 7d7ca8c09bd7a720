/*
 * Static helpers that build form-field lists for HttpApi and produce time strings.
 */
package com.galdarix.api;

import android.text.format.Time;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class utilsApi 
{
	/**
	 * Puts the caller's phone and records among fixed fields, in this order: smsid, pp, code,
	 * sendflag, records.
	 */
	public static List<NameValuePair> getFormatHttpSendData(String phone,String records){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		
		nameValuePairs.add(new BasicNameValuePair("smsid", "ANDROID_DG"));
		nameValuePairs.add(new BasicNameValuePair("pp", phone));
		nameValuePairs.add(new BasicNameValuePair("code", "01"));
		nameValuePairs.add(new BasicNameValuePair("sendflag", "rm"));
		nameValuePairs.add(new BasicNameValuePair("records", records));
		
		return nameValuePairs;
	}
	
	/**
	 * Pairs keys and values by index; a value array shorter than key throws
	 * ArrayIndexOutOfBoundsException, and extra values are ignored.
	 */
	public static List<NameValuePair> getFormatHttpSendData(String [] key,String [] value){
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		for(int i=0;i<key.length;i++){
			nameValuePairs.add(new BasicNameValuePair(key[i], value[i]));
		}
		return nameValuePairs;
	}
	
	
	public static String getTimeStamp(){
		  // Milliseconds since the epoch as a decimal string; HttpApi sends it as the timestamp
		  // form field.
		  return ""+System.currentTimeMillis();
	}
	
	public static String now() {
		Time localTime = new Time();
		localTime.setToNow();
		// Local time as year-month-day hour:minute:second with zero-padded fields.
		String time = localTime.format("%Y-%m-%d %H:%M:%S");
		return time;
	}
}
