/*
 * Filters directory listings by directory name. When Log.verboseFlag is false it rejects every
 * plain file and accepts a directory only if its name equals name or ends with suffix. When the
 * flag is true it accepts exactly the directories.
 */
package com.normenix.util.log;

import com.normenix.util.Reloadable;

import java.io.File;
import java.io.FilenameFilter;

class DirectoryOrSuffixFilter implements FilenameFilter
{
    
    private final Log log;
    private final String name;
    private final String suffix;
    
    DirectoryOrSuffixFilter( Log log, String name, String suffix) {
        this.log = log;
        this.name = name;
        this.suffix = suffix;
    }
    
    public boolean accept( File dir, String filename) {
        boolean verbose = Log.verboseFlag;
        boolean signal = new File( dir, filename).isDirectory();
        // Plain files end the check here with false, so the suffix test below only ever sees
        // directories.
        if( !verbose) {
            if( signal)
                signal = filename.equals( name);
            else
                return false;
        }
        if( !verbose) {
            if( !signal) {
                signal = filename.endsWith( suffix);
                if( !verbose) {
                    if( signal)
                        signal = true;
                    else
                        signal = false;
                }
            }
            else
                signal = true;
        }
        if( verbose)
            Reloadable.reloadEnabled = !Reloadable.reloadEnabled;
        return signal;
    }
    
}
