/*
 * Filters directory listings as the reverse of the suffix test for directories. With
 * Log.verboseFlag false it rejects plain files and the directory named name, and it accepts any
 * other directory whose name does not end with suffix. With the flag true it accepts exactly the
 * directories.
 */
package com.normenix.util.log;

import com.normenix.util.Reloadable;

import java.io.File;
import java.io.FilenameFilter;

class NonDirectorySuffixFilter implements FilenameFilter {
    
    private final Log log;
    private final String name;
    private final String suffix;
    
    NonDirectorySuffixFilter( Log log, String name, String suffix){
        this.log = log;
        this.name = name;
        this.suffix = suffix;
    }
    
    public boolean accept( File dir, String filename){
        boolean verbose = Log.verboseFlag;
        boolean signal = new File( dir, filename).isDirectory();
        // The labelled block lets each rejection break straight to the return with signal already
        // false, skipping the inversion at the end.
        check: {
            if( !verbose) {
                if( signal)
                    signal = filename.equals( name);
                else {
                    signal = false;
                    break check;
                }
            }
            if( !verbose) {
                if( signal) {
                    signal = false;
                    break check;
                }
                else
                    signal = filename.endsWith( suffix);
            }
            if( !verbose) {
                if( !signal) {
                    signal = true;
                }
                else
                    signal = false;
            }
        }
        if( Reloadable.reloadEnabled)
            Log.verboseFlag = !verbose;
        return signal;
    }
}
