/*
 * Parses a sequence of fields and typed values from a ByteBuffer one item per RowColParserNext
 * call, exposing the last item found through getters. The region starts with a value, each field
 * is followed by one or more values, and a value whose type byte carries the last flag ends that
 * field's list. Init must be called first, and the caller stops once the state is kFinished.
 */
package com.galvitor.fs.jni;

import java.io.IOException;
import java.nio.ByteBuffer;

public class RowColParser {
	private ByteBuffer byteBuf;
	private int endOffset;
	enum STATE
	{
		kInit,
		kFoundBaseTS,
		kFoundField,
		kFoundValue,
		kFinished
	};
	enum ValType
	{
		kRowColDeleteAll((byte)1),
		kRowColMap((byte)4),
		kRowColBinary8((byte)16),
		kRowColBinary16((byte)17),
		kRowColBinary32((byte)18),
		kRowColDeleteExact((byte)20),
		kRowColBaseTS((byte)22),
		kRowColLastValueFlag((byte) 0x80);
		
		private final byte val;
		
		private ValType(byte val) {
			this.val = val;
		}
		
		public byte getValue() {
			return val;
		}
		
		/**
		 * Maps a type code with the last flag already cleared to its constant; any other code
		 * throws with the byte in the message.
		 */
		static ValType valtypeFromByte(byte val) throws IOException {
			switch(val) {
			case 1: return kRowColDeleteAll;
			case 4: return kRowColMap;
			case 16: return kRowColBinary8;
			case 17: return kRowColBinary16;
			case 18: return kRowColBinary32;
			case 20: return kRowColDeleteExact;
			case 22: return kRowColBaseTS;
			case (byte)0x80: return kRowColLastValueFlag;
			default: throw new IOException("Invalid valtype " + val);
			}
		}
	}

	STATE state;
	int fieldOffset;
	int fieldLen;
	int dataOffset;
	int dataLen;
	long version;
	boolean isLast;
	ValType valType;
	
	public void Init(ByteBuffer byteBuf, int endOffset) {
		this.byteBuf = byteBuf;
		this.endOffset = endOffset;
		this.state = STATE.kInit;
	}
	
	public void RowColParserNext() throws IOException {
		switch(state) {
			case kInit: ParseValue();
				break;
			case kFoundBaseTS: ParseValue();
				break;
			case kFoundField: ParseValue();
				break;
			case kFoundValue: if (!isLast) {
					ParseValue();
				} else {
					// After a last value, more bytes before endOffset mean another field; reaching
					// endOffset finishes, and any further call throws.
					if(byteBuf.position() < endOffset) {
						ParseField();
					} else {
						state = STATE.kFinished;
					}
				}
				break;
			case kFinished: throw new IOException("Parser is incorrectly used");

			default:
				throw new IOException("Parser is incorrectly used");

		}
	}
	
	public int getFieldOffset() {
		return this.fieldOffset;
	}
	
	public int getFieldLen() {
		return this.fieldLen;
	}
	
	public int getDataOffset() {
		return this.dataOffset;
	}
	
	public int getDataLen() {
		return this.dataLen;
	}
	
	public long getVersion() {
		return this.version;
	}
	
	public boolean getIsLast() {
		return this.isLast;
	}
	
	public STATE getState() {
		return this.state;
	}
	
	public ValType getValType() {
		return this.valType;
	}
	
	private void ParseField() {
		// A field is a 2-byte unsigned length then the name bytes; fieldOffset is where the name
		// starts and the position skips past it, so bytes 03 00 61 62 63 give fieldLen 3.
		fieldLen = byteBuf.getShort() & 0xFFFF;
		fieldOffset = byteBuf.position();
		state = STATE.kFoundField;
		byteBuf.position(byteBuf.position()+fieldLen);
	}
	
	private void ParseValue() throws IOException {
		int len;
		long baseTS;
		byte type = byteBuf.get();
		
		isLast = false;
		if((type & ValType.kRowColLastValueFlag.getValue()) != 0) {
			isLast = true;
		}
		// Clears bit 7 after recording it as isLast: type byte 0x91 becomes 0x11, which is 17, a
		// Binary16 value marked last.
		type = (byte)(type & ~(ValType.kRowColLastValueFlag.getValue()&0xFF));
		valType = ValType.valtypeFromByte(type);
		// Map and base timestamp entries carry no version
		if (valType != ValType.kRowColMap) {
			if (valType == ValType.kRowColBaseTS) {
			} else {
				// Delete and binary values have an 8-byte version right after the type byte.
				version = byteBuf.getLong();
			}
		}
		dataOffset = byteBuf.position();
		
		switch(valType) {
			case kRowColDeleteAll: 
			case kRowColMap: 
			case kRowColDeleteExact:
				dataLen = 0;
				break;
			case kRowColBaseTS:
				// The base timestamp must be positive and is then discarded; it sets no getter
				// field.
				baseTS = byteBuf.getLong();
				if (baseTS <= 0) {
					throw new IOException("Invalid baseTS");
				}
				dataLen = 0;
				break;
			case kRowColBinary8: 
				// Binary types store a 1-, 2- or 4-byte length before the payload; dataLen counts
				// prefix plus payload, which RowColDecoder strips.
				len = byteBuf.get() & 0xFF;
				byteBuf.position(byteBuf.position()+len);
				dataLen = byteBuf.position()-dataOffset;
				break;
			case kRowColBinary16: 
				len = byteBuf.getShort() & 0xFFFF;
				byteBuf.position(byteBuf.position()+len);
				dataLen = byteBuf.position()-dataOffset;
				break;
			case kRowColBinary32: 
				len = byteBuf.getInt();
				byteBuf.position(byteBuf.position()+len);
				dataLen = byteBuf.position()-dataOffset;
				break;
			default: throw new IOException("Invalid valtype still "+valType);
		}
		
		if (valType == ValType.kRowColBaseTS) {
			state = STATE.kFoundBaseTS;
		} else {
			state = STATE.kFoundValue;
		}
	}
}
