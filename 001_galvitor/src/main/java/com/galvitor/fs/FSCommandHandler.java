/*
 * Bundles the inputs for one filesystem call: the MapRFileSystem, a path, an error value and four
 * typed input arrays that callers read back by index. The path and the error value can be replaced
 * after construction through their setters. ICommandExecutor is the shape of a call that takes a
 * MapRClientImpl and returns a result of the chosen type.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.MapRConstants;

import org.apache.hadoop.fs.Path;

/**
 * This is a helper class which allows to execute functions with error
 * processing.
 */

class FSCommandHandler{
    private MapRFileSystem fs;
    private Path path;
    private MapRConstants.ErrorValue errorValue;
    // Input parameters

    private int[] inputIntegers;
    private boolean[] inputBooleans;
    private long[] inputLongs;
    private String[] inputStrings;

    /**
     * Stores the four array references as given, without copying, so later changes to a caller's
     * array show through the getters.
     */
    public FSCommandHandler(MapRFileSystem fs, Path path, boolean[] bools, int[] ints,
                                 long[] longs, String[] strings){
        this.fs = fs;
        this.path = path;
        this.inputBooleans = bools;
        this.inputIntegers = ints;
        this.inputLongs = longs;
        this.inputStrings = strings;
    }

    public void setPath(Path p){
        path = p;
    }
    public void setErrorValue( MapRConstants.ErrorValue err){
        this.errorValue = err;
    }

    public Path getPath(){
        return path;
    }
    public MapRConstants.ErrorValue getErrorValue(){
        return errorValue;
    }

    // all the input getters
    public boolean getBooleanInput(int index){
        // No bounds check here: an index past the end of the array throws
        // ArrayIndexOutOfBoundsException.
        return this.inputBooleans[index];
    }
    public int getIntInput(int index){
        return this.inputIntegers[index];
    }
    public long getLongInput(int index){
        return this.inputLongs[index];
    }
    public String getStringInput(int index){
        return this.inputStrings[index];
    }
    // interface for inserted functions
    public interface ICommandExecutor<ReturnType>{
        public ReturnType execute(MapRClientImpl client);
    }



}
