package spry.model.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.stream.Collectors;

/**
 * An STDF bit field (Bn, Dn): the bytes as stored, bit 0 being the lowest bit of the first byte,
 * and the number of bits in use. Also static helpers for the single-byte flag fields.
 */
public class BitArray implements Serializable {

	private static final long serialVersionUID = 1L;

	private final byte[] bytes;
	private final int bitLength;

	public BitArray(byte[] bytes, int bitLength) {
		this.bytes = bytes == null ? new byte[0] : bytes;
		this.bitLength = bitLength;
	}

	/** @return a bit array with the listed bits set; negative numbers are left out */
	public static BitArray fromIntList(List<Long> setBits) {
		long max = -1;
		if (setBits != null) {
			for (Long bit : setBits) {
				if (bit != null && bit > max) {
					max = bit;
				}
			}
		}
		int bitLength = (int) (max + 1);
		byte[] bytes = new byte[(bitLength + 7) / 8];
		if (setBits != null) {
			for (Long bit : setBits) {
				if (bit != null && bit >= 0) {
					bytes[(int) (bit / 8)] |= (byte) (1 << (bit % 8));
				}
			}
		}
		return new BitArray(bytes, bitLength);
	}

	/** @return the value of the first eight bits as a decimal number (for SQL) */
	public static String byteFromBitSet(BitSet bits) {
		int value = 0;
		for (int i = 0; i < 8; i++) {
			if (bits != null && bits.get(i)) {
				value |= 1 << i;
			}
		}
		return Integer.toString(value);
	}

	/** @return whether bit <code>bit</code> of a flag value is set */
	public static boolean getFlag(int value, int bit) {
		return ((value >> bit) & 1) != 0;
	}

	/** @return the flag value with bit <code>bit</code> set or cleared */
	public static short setFlag(short value, int bit, boolean on) {
		return (short) (on ? value | (1 << bit) : value & ~(1 << bit));
	}

	public int getBitLength() {
		return bitLength;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public boolean get(int bit) {
		return bit >= 0 && bit / 8 < bytes.length && getFlag(bytes[bit / 8], bit % 8);
	}

	/** @return the numbers of the set bits (for FAIL_PIN: the failing pin indexes) */
	public List<Integer> getFailedPins() {
		List<Integer> set = new ArrayList<>();
		// a bit length that does not fit the byte count (Bn fields) means all bits of the bytes
		int bits = bitLength > (bytes.length - 1) * 8 ? Math.min(bitLength, bytes.length * 8) : bytes.length * 8;
		for (int i = 0; i < bits; i++) {
			if (get(i)) {
				set.add(i);
			}
		}
		return set;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BitArray)) {
			return false;
		}
		BitArray other = (BitArray) obj;
		return bitLength == other.bitLength && Arrays.equals(bytes, other.bytes);
	}

	@Override
	public int hashCode() {
		return 31 * bitLength + Arrays.hashCode(bytes);
	}

	/** @return the set bits, comma separated */
	@Override
	public String toString() {
		return getFailedPins().stream().map(String::valueOf).collect(Collectors.joining(","));
	}
}
