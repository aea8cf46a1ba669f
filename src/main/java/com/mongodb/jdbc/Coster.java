/*
 * Records timestamped checkpoints per thread and prints them to standard output. newPoint must
 * come first to create or reset the calling thread's list, since addPoint silently drops points
 * until then; print writes a header and numbered entries, and clear empties the list.
 */
package com.mongodb.jdbc;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Coster {
	private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS");
	
	private static Coster instance = new Coster();
	
	public static Coster getInstance() {
		return instance;
	}
	
	private ThreadLocal<List<String>> localList = new ThreadLocal<List<String>>();
	
	public Coster() {
		
	}
	
	public void newPoint() {
		List<String> list = localList.get();
		if(list == null) {
			list = new ArrayList<String>(8);
			localList.set(list);
		}
		// A list kept from an earlier newPoint is reused, so clearing makes it start empty again.
		list.clear();
	}
	
	public void addPoint(String name) {
		List<String> list = localList.get();
		if(list!=null) {
			// SimpleDateFormat is not thread-safe and is shared by all threads
			String time;
			synchronized (timeFormat) {
				time = timeFormat.format(new Date());
			}
			// Each entry is a tab, the time, two spaces, then the name, e.g. a tab followed by
			// "12:00:01.250  load".
			list.add(new StringBuilder().append("\t").append(time).append("  ").append(name).toString());
		}
	}
	
	public void print() {
		List<String> list = localList.get();
		if(list != null && !list.isEmpty()) {
			String date;
			synchronized (dateFormat) {
				date = dateFormat.format(new Date());
			}
			System.out.println(new StringBuilder().append(date)
					.append(" Thread(").append(Thread.currentThread().getId()).append(")")
					.append(" Coster Point Count: ").append(list.size()).toString());
			// Numbering starts at one, so the first entry prints as "[1]" followed by its text.
			for(int i = 0;i<list.size();i++) {
				System.out.println(new StringBuilder().append("[").append(String.valueOf(i+1)).append("]").append(list.get(i)).toString());
			}
		}
	}

	public void clear() {
		List<String> list = localList.get();
		if(list != null) {
			list.clear();
		}
	}
}
