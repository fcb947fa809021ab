/*
 * Walks a little-endian region of a ByteBuffer with a RowColParser and reports each field and
 * value to a RowColDecoderCallback, choosing the call by the parser state after each step. Binary
 * values are passed without their length prefix, delete markers are passed as flags, and map
 * entries produce no call.
 */
package com.galvitor.fs.jni;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RowColDecoder {
	private RowColDecoderCallback cbs;
	public RowColDecoder(RowColDecoderCallback cbs) {
  	 	this.cbs = cbs;
	}
	/**
	 * Rejects a null or empty buffer, a start at or past the limit, or an end beyond it. Sets the
	 * caller's buffer to little-endian and moves its position, so offsets given to the callback
	 * are absolute positions in that buffer.
	 */
	public void Decode(ByteBuffer bb, int startOffset, int endOffset) throws IOException {
	   	if((bb == null) || (bb.limit() == 0) || (bb.limit() <= startOffset) || bb.limit() < endOffset)  throw new IOException("Invalid rowcol buffer");
         	RowColParser parser = new RowColParser();

	    	bb.order(ByteOrder.LITTLE_ENDIAN);
	    	bb.position(startOffset);
	    	parser.Init(bb, endOffset);
	
	    	while(true) {
		parser.RowColParserNext();
       		// States with no case here, such as kFoundBaseTS, fall out of the switch and the loop
       		// simply takes the next step.
       		switch(parser.getState()) {
				case kInit:
		    		{
		        		/* Should not get here. */
		    			throw new IOException("Invalid Parser State");
		    		}
				case kFoundField:
		    		{
		            		cbs.foundField(parser.getFieldOffset(),parser.getFieldLen());
		        		break;
		    		}
				case kFoundValue:
		    		{
		        		switch(parser.getValType()) {
						case kRowColDeleteAll:
		        				// The fifth and sixth arguments flag a delete-all or an exact
		        				// delete; both report offset and length 0.
		        				cbs.foundValue(0,0,parser.getVersion(),parser.getIsLast(),1,0);
							break;
						case kRowColDeleteExact:
		        				cbs.foundValue(0,0,parser.getVersion(),parser.getIsLast(),0,1);
							break;
			    	    	case kRowColMap: 
						case kRowColBaseTS:
									break;
		        			case kRowColBinary8:
		           				// dataOffset points at the length prefix and dataLen includes it,
		           				// so skipping the prefix gives the payload: a 5-byte Binary8 value
		           				// at dataOffset 40 has dataLen 6 and is reported as offset 41,
		           				// length 5.
		           				cbs.foundValue(parser.getDataOffset()+1,parser.getDataLen()-1,parser.getVersion(),parser.getIsLast(),0,0);
		            				break;
			    			case kRowColBinary16:
		           				cbs.foundValue(parser.getDataOffset()+2,parser.getDataLen()-2,parser.getVersion(),parser.getIsLast(),0,0);
				    				break;
						case kRowColBinary32:
		           				cbs.foundValue(parser.getDataOffset()+4,parser.getDataLen()-4,parser.getVersion(),parser.getIsLast(),0,0);
				                		break;
			    			default:
		    	    				throw new IOException("Unrecognised data type");
		        		}
		        		break;
		    		}
			    	case kFinished:
		    		{
		    	    		return;
		    		}
			}
	    	}
	}
}
