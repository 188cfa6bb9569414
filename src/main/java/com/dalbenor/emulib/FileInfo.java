/*
 * Describes ROM image files and looks up their display names. The constructor calls parseHeader,
 * which branches on the file extension and reads a Game Boy Advance, Game Boy or iNES header,
 * gunzipping first when the stream starts with the gzip magic bytes. It fills publisher, region, a
 * packed flags word and ROM/VROM/RAM sizes, and toString turns these into a comma-separated
 * summary. Separately, computeRomId derives an ID from header fields or from a CRC32 of the first
 * 256 bytes, and readNameFromDatabase maps that ID to a name. It uses a static cache loaded once
 * from names.dat files. The publisher tables are static maps built on first use.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;

/*
 * engine-specific information
 */
class FileInfo
{
	/**
	 * RAM size per Game Boy RAM-size code (header byte 0x149), indexed 0 to 5; for example code 3
	 * gives 32kB.
	 */
	private static final int[] ramSizeTable = {
		        0,   2* 1024,   8* 1024,  32* 1024, 128* 1024,  64* 1024,
	};

	/**
	 * Game Boy cartridge-type codes (header byte 0x147) that set the battery flag 0x1000; searched
	 * with binarySearch, so the order must stay ascending.
	 */
	private static final int[] batteryCartCodes = {
		 3,  6,  9, 13, 15, 16, 19, 23, 27, 30, 252, 255,
	};

	/**
	 * Cartridge-type codes for which a RAM size is computed; also searched with binarySearch, so
	 * it must stay sorted.
	 */
	private static final int[] ramCartCodes = {
		 2,  3,  6,  8,  9, 13, 15, 16, 18, 19, 22, 23,
		26, 27, 29, 30, 252, 254, 255,
	};
	
	// GameBoy Cartridge Info
	public int licenseeCode;
	/**
	 * Empty string when the code is not in a publisher table; toString shows the publisher only
	 * when non-empty.
	 */
	private String publisher;

	/**
	 * -1 when the path is not a regular file; toString returns an empty string for any value not
	 * above zero.
	 */
	private long fileSize;
	private LocType region;
	/**
	 * Low byte holds the mapper number read by getMapper. Bits 0x1800000 mark iNES data and bits
	 * 0x700000 mark Game Boy data, which tells toString which name table to use.
	 */
	private int flags;
	/**
	 * Sizes are in bytes; zero means the size is left out of toString.
	 */
	private int romSize;
	private int vromSize;
	private int ramSize;
	
	/**
	 * Truncates by shifting rather than rounding, so 1536 gives "1kB" and 2097152 gives "2MB".
	 */
	private String formatSize(int size) {
		if(size >= 1024*1024) return Integer.toString(size>>20) + "MB";
		else if(size >= 1024) return Integer.toString(size>>10) + "kB";
		else return Integer.toString(size) + "B";
	}
	
	/**
	 * None means no region is printed.
	 */
	public enum LocType { None, USA, Europe, Japan, Germany, Spain, Italy, France }; 

	/**
	 * All fields are reset by parseHeader before any read, so a failed or unreadable file still
	 * leaves a usable object.
	 */
	public FileInfo(SAFFile fp)
	{
		parseHeader(fp);
	}
	
	/**
	 * Indexed by the low byte of Game Boy flags: MBC1=1 through MBC5=5, MMM01=6, HuC1=7, HuC3=8,
	 * matching the values ORed in parseHeader.
	 */
	private static final String[] mbcNames =
		{ "No Mapper", "MBC1", "MBC2", "MBC3", "MBC4", "MBC5", "MMM01",
		    "HuC1", "HuC3" };
		
	/**
	 * Indexed by the iNES mapper number; toString prints "MAP"+n for numbers past the end of the
	 * table.
	 */
	private static final String[] mapperNames = {
		// 0x00-0x0F
		"No Mapper", "MMC1", "UNROM", "CNROM", "MMC3", "MMC5", "F4xx", "AOROM",
		"F3xx", "MMC2", "MMC4", "CDREAMS", "MAP12", "CPROM", "MAP14", "100IN1",
		// 0x10-0x1F
	    "BANDAI", "F8xx", "Jaleco SS8806", "Namcot 106", "FDS", "VRC4A",
		"VRC2A", "VRC2B", "VRC6", "VRC4B", "MAP26", "MAP27", "MAP28", "MAP29",
	    "MAP30", "MAP31",
		// 0x20-0x2F
	    "Irem G-101", "Taito TC0xx0", "Nina1", "MAP35", "MAP36", "MAP37",
	    "MAP38", "MAP39", "MAP40", "MAP41", "MAP42", "MAP43", "MAP44", "MAP45",
	    "MAP46", "MAP47",
		// 0x30-0x3F
	    "MAP48", "MAP49", "MAP50", "MAP51", "MAP52", "MAP53", "MAP54", "MAP55",
	    "MAP56", "MAP57", "MAP58", "MAP59", "MAP60", "MAP61", "MAP62", "MAP63",
		// 0x40-0x4F
	    "Tengen Rambo-1", "Irem H-3001", "GNROM", "MAP67", "SunSoft #4",
	    "SunSoft FME-7", "MAP70", "CAMERICA", "MAP72", "MAP73", "MAP74", "MAP75",
	    "MAP76", "MAP77", "Irem 74HC161/32", "Nina3",
		// 0x50-0x5F
	    "MAP80", "Nina6", "MAP82", "MAP83", "MAP84", "MAP85", "MAP86", "MAP87",
	    "MAP88", "MAP89", "MAP90", "HKSF3", "MAP92", "MAP93", "MAP94", "MAP95"
	};

	/**
	 * Null until the first database load; after that it stays non-null even if loading failed part
	 * way.
	 */
	private static HashMap<String, String> nameCache = null;
	/**
	 * When a load has already produced an empty map, no lookup can succeed, so this returns null
	 * before opening the ROM to compute its ID.
	 */
	public static String lookupName(Context context, final String RomPath)
	{
		if (nameCache != null && nameCache.isEmpty())
			return null;

		return readNameFromDatabase(context, computeRomIdFromPath(RomPath));
	}

	/**
	 * Builds "GBA-" plus the four game-code bytes at 0xAC for GBA files, or "GB-" plus the title
	 * bytes at 0x134 for Game Boy files. Any other extension gets a system prefix plus eight hex
	 * digits of the CRC32 of the first 256 bytes. Returns null when the stream is too short or
	 * unreadable.
	 */
	public static String computeRomId(SAFFile file)
	{
		String RomId = null;
		InputStream fp = null;
		try
		{
			String FileName = file.getName();
			fp = new BufferedInputStream(file.openInputStream());

			// detect gzip
			fp.mark(8);
			// mark lets reset rewind past these two probe bytes, so both the raw and the gunzipped
			// stream start at byte 0; 0x1f 0x8b is the gzip magic.
			int gzipFlag = (fp.read()<<8) | (fp.read());
			fp.reset();
			if(gzipFlag == 0x1f8b) {
				fp = new GZIPInputStream(fp);
			}

			String Prefix = "";

			if(FileName.matches("(?i)^.*\\.(gba|agb)(\\.gz)?$")) {
				// skip may return fewer bytes than asked, in which case no ID is produced.
				long skipped = fp.skip(0xac);
				if(skipped != 0xac)
					return null;
				RomId = "GBA-";
				RomId += (char)fp.read();
				RomId += (char)fp.read();
				RomId += (char)fp.read();
				RomId += (char)fp.read();
			}
			else if(FileName.matches("(?i)^.*\\.(gb|gbc|cgb|sgb)(\\.gz)?$")) {
				long skipped = fp.skip(0x134);
				if(skipped != 0x134) {
					fp.close();
					return null;
				}
				RomId = "GB-";
				// Reads at most 16 title bytes, stopping at the first zero and dropping spaces,
				// control and non-ASCII bytes, so "SUPER MARIO" becomes "GB-SUPERMARIO".
				for(int idx=0;idx<0x10;++idx) {
					int data = fp.read();
					if(data == 0)
						break;
					else if(data > 0x20 && data < 0x80)
						RomId += (char)data;
				}				
			}
			else {
				// An unrecognised extension leaves the prefix empty, so the ID is just the eight
				// hex digits.
				if(FileName.matches("(?i)^.*\\.(nes|vs)(\\.gz)?$"))
					Prefix = "NES-";
				else if(FileName.matches("(?i)^.*\\.(fds)(\\.gz)?$"))
					Prefix = "FDS-";
				else if(FileName.matches("(?i)^.*\\.(sms|sg|sc|sf)(\\.gz)?$"))
					Prefix = "SMS-";
				else if(FileName.matches("(?i)^.*\\.(gg)(\\.gz)?$"))
					Prefix = "GG-";

				// on a read error the bare prefix is returned
				try {
					byte[] data = new byte[256];
					// A single read can return fewer bytes than requested; anything short of 256
					// gives no ID.
					if(fp.read(data, 0, data.length) != data.length) {
						fp.close();
						return null;
					}
					
					CRC32 Crc = new CRC32();
					Crc.reset();
					Crc.update(data);
					// Prepending eight zeros and keeping the last eight characters left-pads the
					// hex, so a CRC of 0x1A2B becomes "00001A2B".
					RomId = "00000000" + Long.toString(Crc.getValue(), 16).toUpperCase();
					RomId = Prefix + RomId.substring(RomId.length() - 8);
				}
				catch(Exception e)
				{
					return Prefix;
				}
			}
			fp.close();
		}
		catch(Exception e)
		{
			// A read error leaves no valid ID
			RomId = null;
		}
		finally
		{
			// Runs after every path; errors from closing, including when fp was never assigned
			// because opening failed, are ignored.
			try { fp.close(); } catch(Exception e) { }
		}
		return RomId;
	}

	public static String computeRomIdFromPath(String filename)
	{
		return computeRomId(new SAFFile(new File(filename)));
	}

	/**
	 * Keys are the two ASCII maker-code bytes packed big-endian, so "01" is 0x3031 and maps to
	 * Nintendo. The map is built on the first call, and unknown codes give "".
	 */
	private String gbaPublisherName(int code)
	{
		if(gbaPublisherMap == null) {
			gbaPublisherMap = new HashMap<Integer, String>();
			gbaPublisherMap.put(0x3031, "Nintendo");
			gbaPublisherMap.put(0x3038, "Capcom");
			gbaPublisherMap.put(0x3041, "Jaleco");
			gbaPublisherMap.put(0x3042, "Coconuts");
			gbaPublisherMap.put(0x3048, "Star Fish");
			gbaPublisherMap.put(0x3138, "Hudson Soft");
			gbaPublisherMap.put(0x3230, "Destination Software");
			gbaPublisherMap.put(0x3238, "Kemco (Japan)");
			gbaPublisherMap.put(0x324C, "TAM");
			gbaPublisherMap.put(0x324D, "Gu / Gajin");
			gbaPublisherMap.put(0x3251, "MediaKite");
			gbaPublisherMap.put(0x3333, "Nintendo");
			gbaPublisherMap.put(0x3431, "UBI Soft");
			gbaPublisherMap.put(0x3436, "70");
			gbaPublisherMap.put(0x3437, "Spectrum Holobyte");
			gbaPublisherMap.put(0x345A, "Crave Entertainment");
			gbaPublisherMap.put(0x3530, "Absolute Entertainment");
			gbaPublisherMap.put(0x3531, "Acclaim");
			gbaPublisherMap.put(0x3532, "Activision");
			gbaPublisherMap.put(0x3533, "American Sammy");
			gbaPublisherMap.put(0x3534, "Take-Two Interactive");
			gbaPublisherMap.put(0x3535, "Park Place");
			gbaPublisherMap.put(0x3536, "LJN");
			gbaPublisherMap.put(0x3541, "Bitmap Brothers / Mindscape");
			gbaPublisherMap.put(0x3544, "Midway");
			gbaPublisherMap.put(0x3547, "Majesco Sales");
			gbaPublisherMap.put(0x355A, "Conspiracy Entertainment");
			gbaPublisherMap.put(0x3548, "3DO");
			gbaPublisherMap.put(0x354C, "NewKid Co");
			gbaPublisherMap.put(0x354D, "Telegames");
			gbaPublisherMap.put(0x3551, "LEGO Software");
			gbaPublisherMap.put(0x3630, "Titus");
			gbaPublisherMap.put(0x3631, "Virgin");
			gbaPublisherMap.put(0x3637, "Ocean");
			gbaPublisherMap.put(0x3639, "Electronic Arts");
			gbaPublisherMap.put(0x3646, "ElectroBrain");
			gbaPublisherMap.put(0x3648, "BBC (?)");
			gbaPublisherMap.put(0x364C, "BAM!");
			gbaPublisherMap.put(0x364D, "Studio 3");
			gbaPublisherMap.put(0x3653, "TDK Mediactive");
			gbaPublisherMap.put(0x3655, "DreamCatcher");
			gbaPublisherMap.put(0x3657, "SEGA (US)");
			gbaPublisherMap.put(0x3659, "Light And Shadow");
			gbaPublisherMap.put(0x3730, "Infogrames");
			gbaPublisherMap.put(0x3732, "Broderbund");
			gbaPublisherMap.put(0x3735, "Carlton International Media (?)");
			gbaPublisherMap.put(0x3738, "THQ");
			gbaPublisherMap.put(0x3739, "Accolade");
			gbaPublisherMap.put(0x3741, "Triffix Entertainment");
			gbaPublisherMap.put(0x3744, "Universal Interactive Studios");
			gbaPublisherMap.put(0x3746, "Kemco (US)");
			gbaPublisherMap.put(0x3747, "Denki");
			gbaPublisherMap.put(0x374D, "Asmik");
			gbaPublisherMap.put(0x3833, "Lozc");
			gbaPublisherMap.put(0x3842, "Bullet-Proof Software");
			gbaPublisherMap.put(0x3843, "Vic Tokai");
			gbaPublisherMap.put(0x3850, "SEGA (Japan)");
			gbaPublisherMap.put(0x3933, "Tsuburava");
			gbaPublisherMap.put(0x3939, "Victor Interactive Studios");
			gbaPublisherMap.put(0x3942, "Tecmo");
			gbaPublisherMap.put(0x3943, "Imagineer");
			gbaPublisherMap.put(0x394E, "Marvelous Entertainment");
			gbaPublisherMap.put(0x3950, "KeyNet");
			gbaPublisherMap.put(0x4134, "Konami");
			gbaPublisherMap.put(0x4136, "Kawada");
			gbaPublisherMap.put(0x4137, "Takara");
			gbaPublisherMap.put(0x4139, "Technos Japan");
			gbaPublisherMap.put(0x4141, "Broderbund");
			gbaPublisherMap.put(0x4142, "Namco");
			gbaPublisherMap.put(0x4146, "Namco");
			gbaPublisherMap.put(0x4147, "Media Rings");
			gbaPublisherMap.put(0x4231, "ASCII / Nexoft");
			gbaPublisherMap.put(0x4234, "Enix");
			gbaPublisherMap.put(0x4236, "HAL");
			gbaPublisherMap.put(0x4242, "Sunsoft");
			gbaPublisherMap.put(0x4244, "Imagesoft");
			gbaPublisherMap.put(0x4246, "Sammy");
			gbaPublisherMap.put(0x424C, "MTO");
			gbaPublisherMap.put(0x4250, "Global A");
			gbaPublisherMap.put(0x4330, "Taito");
			gbaPublisherMap.put(0x4332, "Kemco (?)");
			gbaPublisherMap.put(0x4333, "SquareSoft");
			gbaPublisherMap.put(0x4335, "Data East");
			gbaPublisherMap.put(0x4336, "Tonkin House");
			gbaPublisherMap.put(0x4338, "KOEI");
			gbaPublisherMap.put(0x4341, "Palcom / Ultra");
			gbaPublisherMap.put(0x4342, "VAP");
			gbaPublisherMap.put(0x4345, "FCI / Pony Canyon");
			gbaPublisherMap.put(0x4431, "Sofel");
			gbaPublisherMap.put(0x4432, "Quest");
			gbaPublisherMap.put(0x4439, "Banpresto");
			gbaPublisherMap.put(0x4441, "Tomy");
			gbaPublisherMap.put(0x4444, "NCS");
			gbaPublisherMap.put(0x4446, "Altron");
			gbaPublisherMap.put(0x4531, "Towachiki");
			gbaPublisherMap.put(0x4535, "Epoch");
			gbaPublisherMap.put(0x4537, "Athena");
			gbaPublisherMap.put(0x4538, "Asmik");
			gbaPublisherMap.put(0x4541, "King Records");
			gbaPublisherMap.put(0x4542, "Atlus");
			gbaPublisherMap.put(0x4545, "IGS");
			gbaPublisherMap.put(0x454C, "Spike");
			gbaPublisherMap.put(0x454D, "Konami");
			gbaPublisherMap.put(0x4558, "Asmik");
		}
		String Name = gbaPublisherMap.get(code);
		return (Name == null) ? "" : Name;
	}

	/**
	 * Each line has the form "ID: Name", with the name trimmed. The asset copy is read first and
	 * then the copy in storage, so storage entries replace asset entries with the same ID. If the
	 * asset cannot be opened, the storage copy is never read.
	 */
	public static String readNameFromDatabase(Context context, String RomId)
	{
		// Group 1 is the ID (no spaces); group 2 is the name with leading and trailing whitespace
		// removed by the lazy match and the trailing \s*.
		Pattern Pat = Pattern.compile("^(\\S+):\\s+(.*?)\\s*$", Pattern.CASE_INSENSITIVE);
		if (RomId == null)
			return null;
		if (nameCache == null) {
			try {
				// The cache is assigned before reading, so an exception leaves whatever was loaded
				// so far and no second load is ever tried.
				nameCache = new HashMap<String, String>();
					{
					InputStream IS = context.getAssets().open("names.dat", AssetManager.ACCESS_BUFFER);
					BufferedReader fp = new BufferedReader(new InputStreamReader(IS));
					String line;
					while ((line = fp.readLine()) != null) {
						Matcher m = Pat.matcher(line);
						if (m.matches()) {
							nameCache.put(m.group(1), m.group(2));
						}
					}
					IS.close();
				}
					{
					InputStream IS = new FileInputStream(EMULib.getStoragePath(context) + "/names.dat");
					BufferedReader fp = new BufferedReader(new InputStreamReader(IS));
					String line;
					while ((line = fp.readLine()) != null) {
						Matcher m = Pat.matcher(line);
						if (m.matches()) {
							nameCache.put(m.group(1), m.group(2));
						}
					}
					IS.close();
				}
			} catch (Exception e) {
			}
		}

		if (nameCache != null) {
			// GBA entries are keyed with the last game-code character, the region letter, replaced
			// by '*', so "GBA-ABCE" is looked up as "GBA-ABC*" and one entry covers every region.
			if (RomId.startsWith("GBA-"))
				return nameCache.get(RomId.replaceAll(".$","*"));
			else
				return nameCache.get(RomId);
		}
		return null;
	}

	public int getFlags()
	{
		return flags;
	}

	public String getPublisher()
	{
		return publisher;
	}

	public LocType getRegion()
	{
		return region;
	}

	/**
	 * Mapper number only; the higher bits of flags are masked off.
	 */
	public int getMapper()
	{
		return flags & 0xFF;
	}

	/**
	 * Resets every field first, then branches on the extension: GBA, Game Boy, or any other file
	 * except .gg, which is checked for an iNES header. Files that are too short or lack the
	 * expected header keep the defaults.
	 */
	private void parseHeader(SAFFile fp)
	{
		String FileName = fp.getName();
		licenseeCode = 0;
		publisher = "";
		region = LocType.None;
		flags = 0;
		fileSize = fp.isFile() ? fp.length() : -1;
		romSize = 0;
		vromSize = 0;
		ramSize = 0;
		if (!fp.isFile())
			return;
		InputStream zipReader = null;
		try
		{				
			zipReader = new BufferedInputStream(fp.openInputStream());
			// detect gzip
			zipReader.mark(8);
			int gzipFlag = (zipReader.read()<<8) | (zipReader.read());
			zipReader.reset();
			if(gzipFlag == 0x1f8b) {
				zipReader = new GZIPInputStream(zipReader);
			}

			if(FileName.matches("(?i)^.*\\.(gba|agb)(\\.gz)?$")) {
				byte[] GbaHeader = new byte[256];
				// One read of 256 bytes; a shorter result leaves the defaults in place.
				if(zipReader.read(GbaHeader) == GbaHeader.length) {
					String GameCode = "";
					GameCode += (char)GbaHeader[0xAC]; GameCode += (char)GbaHeader[0xAD];
					GameCode += (char)GbaHeader[0xAE]; GameCode += (char)GbaHeader[0xAF];
					// Packs the two maker-code bytes the same way as the gbaPublisherMap keys.
					licenseeCode = (GbaHeader[0xB0] << 8) + GbaHeader[0xB1]; 
					publisher = gbaPublisherName(licenseeCode);
					byte GameFlags = GbaHeader[0xBD];
					byte GameMode = GbaHeader[0xBE];
					byte GameModeMask = GbaHeader[0xBF];

					// 32MB sets none of the mapper, system or feature bits tested in toString, so
					// no mapper or feature text is shown for GBA files.
					flags = 32*1024*1024; // hardcoded
					romSize = (int)fp.length();
					// The region comes from the fourth game-code byte; unlisted letters leave
					// None.
					ramSize = 0; char loc = (char)GbaHeader[0xAF];
					switch (loc) {
					case 'J': region = LocType.Japan; break;
					case 'E': region = LocType.USA; break;
					case 'P': region = LocType.Europe; break;
					case 'F': region = LocType.France; break;
					case 'D': region = LocType.Germany; break;
					case 'S': region = LocType.Spain; break;
					case 'I': region = LocType.Italy; break;
					}
				}
			}
			else if(FileName.matches("(?i)^.*\\.(gbc|cgb|sgb|gbs|gb)(\\.gz)?$")) {
				// 0x150 bytes reach the end of the cartridge header at 0x14F.
				byte[] GbHeader = new byte[0x150];
				if(zipReader.read(GbHeader) == GbHeader.length) {
					// A destination byte of zero is taken as Japan; other values leave no region.
					region = (GbHeader[0x14A] == 0) ? LocType.Japan : LocType.None;
					byte	GameFlags0 = GbHeader[0x14D], 
							GameFlags1 = GbHeader[0x14E],
							GameFlags2 = GbHeader[0x14F];
					// Code 0x33 means the real licensee is the two ASCII characters at
					// 0x144-0x145, parsed here as hex, so "01" gives 0x01 (Nintendo); non-hex text
					// keeps 0x33.
					licenseeCode = GbHeader[0x14B] & 0xFF;
					if (licenseeCode == 0x33) {
						try {
							licenseeCode = Integer.parseInt(""+(char)GbHeader[0x144]+(char)GbHeader[0x145], 16);
						} catch (Exception e) {
							licenseeCode = 0x33;
						}
					}
					publisher = gbPublisherName(licenseeCode);
					int GameFlags = 0, mapperType = GbHeader[0x147] & 0xFF;
					// Arrays.binarySearch only works on a sorted array, so batteryCartCodes and
					// ramCartCodes must stay in ascending order.
					GameFlags |= (Arrays.binarySearch(batteryCartCodes,mapperType) >= 0) ? 0x1000 : 0; /* has battery */
					// The mapper ranges below do not overlap, so the low byte gets at most one
					// mapper code, while feature bits add above it. For example, type 0x1B gives
					// MBC5 (5) plus battery 0x1000, which is 0x1005.
					GameFlags |= (mapperType == 0xFC) ? 0x800 : 0; /* has camera */
					GameFlags |= (mapperType == 0x22) ? 0x400 : 0; /* has tilt sensor */
					GameFlags |= (mapperType == 0xFF) ? 0x7 : 0; /* HuC1 */
					GameFlags |= (mapperType == 0xFE) ? 0x8 : 0; /* HuC3 */
					GameFlags |= (mapperType >= 0x0F && mapperType <= 0x10) ? 0x200 : 0; /* has time clock */
					GameFlags |= (mapperType >= 0x1C && mapperType <= 0x1E) ? 0x100 : 0; /* has rumble */
					GameFlags |= (mapperType >= 0x1 && mapperType <= 0x3) ? 0x1 : 0; /* has MBC1 */
					GameFlags |= (mapperType >= 0x5 && mapperType <= 0x6) ? 0x2 : 0; /* has MBC2 */
					GameFlags |= (mapperType >= 0x0B && mapperType <= 0x0D) ? 0x6 : 0; /* has MMM01 */
					GameFlags |= (mapperType >= 0x0F && mapperType <= 0x13) ? 0x3 : 0; /* has MBC3 */
					GameFlags |= (mapperType >= 0x15 && mapperType <= 0x17) ? 0x4 : 0; /* has MBC4 */
					GameFlags |= (mapperType >= 0x19 && mapperType <= 0x22) ? 0x5 : 0; /* has MBC5 */
					// A value of 3 at 0x146 sets the SGB bit. At 0x143, 0xC0 sets only the CGB
					// bit, 0x80 sets both GB and CGB, and any other value sets only GB; all three
					// bits lie in the 0x700000 mask used by toString.
					GameFlags |= (GbHeader[0x146] == 3) ? 0x400000 : 0; /* sgb */
					GameFlags |= (GbHeader[0x143] != (byte)0xC0) ? 0x100000 : 0; /* gb */
					GameFlags |= ((GbHeader[0x143] == (byte)0xC0) || (GbHeader[0x143] == (byte)0x80)) ? 0x200000 : 0; /* cgb */

					flags = GameFlags;
					// The low nibble n gives 32kB<<n, so 0x05 gives 1MB. A non-zero high nibble
					// adds a second such term, so 0x52 gives 128kB + 1MB.
					romSize =
							(0x8000 << (GbHeader[0x148]&0xF)) +
							(((GbHeader[0x148]&0xF0) != 0) ? (0x8000 << (GbHeader[0x148]>>4)) : 0x0);
				
					// MBC2 (type 6) gets a fixed 512 bytes and the HuC types (0xFE, 0xFF) get
					// 32kB. Other RAM types use the table, and a code outside 0 to 5 gives 0.
					if (Arrays.binarySearch(ramCartCodes,mapperType) >= 0)
						ramSize =
								(mapperType == 0x6) ? 512 :
								(mapperType == 0xFE || mapperType == 0xFF) ? 32768 :
								(GbHeader[0x149] >= 0 && GbHeader[0x149] <= 5) ? ramSizeTable[GbHeader[0x149]] : 0;
					else
						ramSize = 0;
				}
			}
			else if(!FileName.matches("(?i)^.*\\.(gg)(\\.gz)?$")) {
				// Only files whose first four bytes are "NES" followed by 0x1A are parsed;
				// anything else keeps the defaults.
				byte[] NesHeader = new byte[16];
				if(zipReader.read(NesHeader) == NesHeader.length) {
					if (NesHeader[0] == 'N' && NesHeader[1] == 'E' && NesHeader[2] == 'S' && NesHeader[3] == 26) {
						// Byte 4 counts 16kB PRG units, byte 5 counts 8kB CHR units, and byte 8
						// counts 8kB RAM units.
						romSize = NesHeader[4]*16*1024;
						vromSize = NesHeader[5]*8*1024;
						ramSize = NesHeader[8]*8*1024;
						// The mapper is the high nibble of byte 6 ORed with the high nibble of
						// byte 7, so byte 6 = 0x41 and byte 7 = 0x00 give mapper 4 (MMC3). Byte 6
						// bit 1 adds battery 0x1000 and bit 2 adds 0x20000. Byte 6 bits 0 and 3
						// choose 32kB or 64kB. Byte 7 bit 0 picks 1<<24 or 1<<23, both inside
						// 0x1800000, and byte 9 bit 0 picks PAL 0x4000 or NTSC 0x2000.
						flags = (NesHeader[6]>>4 & 0xF) | (NesHeader[7]&0xF0) | ((NesHeader[6]&2)==2?0x1000:0) | ((NesHeader[6]&4)==4?0x20000:0) | ((NesHeader[6]&9)!=0?0:32*1024) | ((NesHeader[6]&9)==1?64*1024:0) | ((NesHeader[7]&1)==1 ? (1<<24) : (1<<23)) | ((NesHeader[9]&1)==1 ? 0x4000 : 0x2000);
					}
				}
			}
			zipReader.close();
		}
		catch(Exception e) {
			// zipReader is still null if opening failed; errors from closing are ignored, and
			// fields set before the failure are kept.
			try { zipReader.close(); } catch(Exception x) { }
		}
	}
	
	/**
	 * Static tables shared by all instances and filled on first use by the name methods.
	 */
	private static HashMap<Integer, String> gbaPublisherMap = null;
	private static HashMap<Integer, String> gbPublisherMap = null;
	/**
	 * Keys are one-byte licensee codes. When a key is put twice the later value wins, so 0xCE ends
	 * as "Pony Canyon" and 0xB1 as "ASCII"; unknown codes give "".
	 */
	private String gbPublisherName(int code) 
	{
		if(gbPublisherMap == null) {
			gbPublisherMap = new HashMap<Integer, String>();
			gbPublisherMap.put(0x33, "Nintendo");
			gbPublisherMap.put(0x79, "Accolade");
			gbPublisherMap.put(0xA4, "Konami");
			gbPublisherMap.put(0x67, "Ocean");
			gbPublisherMap.put(0x56, "LJN");
			gbPublisherMap.put(0x99, "ARC");
			gbPublisherMap.put(0x01, "Nintendo");
			gbPublisherMap.put(0x08, "Capcom");
			gbPublisherMap.put(0x01, "Nintendo");
			gbPublisherMap.put(0xBB, "SunSoft");
			gbPublisherMap.put(0xA4, "Konami");
			gbPublisherMap.put(0xAF, "Namcot");
			gbPublisherMap.put(0x49, "Irem");
			gbPublisherMap.put(0x9C, "Imagineer");
			gbPublisherMap.put(0xA6, "Kawada");
			gbPublisherMap.put(0xB1, "Nexoft");
			gbPublisherMap.put(0x51, "Acclaim");
			gbPublisherMap.put(0x60, "Titus");
			gbPublisherMap.put(0xB6, "HAL");
			gbPublisherMap.put(0x33, "Nintendo");
			gbPublisherMap.put(0x0B, "Coconuts");
			gbPublisherMap.put(0x54, "Gametek");
			gbPublisherMap.put(0x7F, "Kemco");
			gbPublisherMap.put(0xC0, "Taito");
			gbPublisherMap.put(0xEB, "Atlus");
			gbPublisherMap.put(0xE8, "Asmik");
			gbPublisherMap.put(0xDA, "Tomy");
			gbPublisherMap.put(0xB1, "ASCII");
			gbPublisherMap.put(0xEB, "Atlus");
			gbPublisherMap.put(0xC0, "Taito");
			gbPublisherMap.put(0x9C, "Imagineer");
			gbPublisherMap.put(0xC2, "Kemco");
			gbPublisherMap.put(0xD1, "Sofel");
			gbPublisherMap.put(0x61, "Virgin");
			gbPublisherMap.put(0xBB, "SunSoft");
			gbPublisherMap.put(0xCE, "FCI");
			gbPublisherMap.put(0xB4, "Enix");
			gbPublisherMap.put(0xBD, "Imagesoft");
			gbPublisherMap.put(0x0A, "Jaleco");
			gbPublisherMap.put(0xDF, "Altron");
			gbPublisherMap.put(0xA7, "Takara");
			gbPublisherMap.put(0xEE, "IGS");
			gbPublisherMap.put(0x83, "Lozc");
			gbPublisherMap.put(0x50, "Absolute");
			gbPublisherMap.put(0xDD, "NCS");
			gbPublisherMap.put(0xE5, "Epoch");
			gbPublisherMap.put(0xCB, "VAP");
			gbPublisherMap.put(0x8C, "Vic Tokai");
			gbPublisherMap.put(0xC2, "Kemco");
			gbPublisherMap.put(0xBF, "Sammy");
			gbPublisherMap.put(0xD2, "Quest");
			gbPublisherMap.put(0x18, "Hudson Soft");
			gbPublisherMap.put(0xCA, "Palcom/Ultra");
			gbPublisherMap.put(0xCA, "Palcom/Ultra");
			gbPublisherMap.put(0xC5, "Data East");
			gbPublisherMap.put(0xA9, "Technos Japan");
			gbPublisherMap.put(0xD9, "Banpresto");
			gbPublisherMap.put(0x72, "Broderbund");
			gbPublisherMap.put(0x7A, "Triffix Entertainment");
			gbPublisherMap.put(0xE1, "Towachiki");
			gbPublisherMap.put(0x93, "Tsuburava");
			gbPublisherMap.put(0xC6, "Tonkin House");
			gbPublisherMap.put(0xCE, "Pony Canyon");
			gbPublisherMap.put(0x70, "Infogrames");
			gbPublisherMap.put(0x8B, "Bullet-Proof Software");
			gbPublisherMap.put(0x55, "Park Place");
			gbPublisherMap.put(0xEA, "King Records");
			gbPublisherMap.put(0x5D, "Tradewest");
			gbPublisherMap.put(0x6F, "ElectroBrain");
			gbPublisherMap.put(0xAA, "Broderbund");
			gbPublisherMap.put(0xC3, "SquareSoft");
			gbPublisherMap.put(0x52, "Activision");
			gbPublisherMap.put(0x5A, "Bitmap Brothers/Mindscape");
			gbPublisherMap.put(0x53, "American Sammy");
			gbPublisherMap.put(0x47, "Spectrum Holobyte");
			gbPublisherMap.put(0x18, "Hudson Soft");
			gbPublisherMap.put(0x8B, "Bullet-Proof Software");
		}
		String Name = gbPublisherMap.get(code);
		return (Name == null) ? "" : Name;
	}
	
	/**
	 * Collects items each prefixed by ", " and strips the first two characters at the end. For
	 * example, Nintendo, Japan, a 1MB MBC5 cartridge with battery gives "By Nintendo for Japan,
	 * 1MB ROM, MBC5, Battery".
	 */
	@Override
	public String toString()
	{
		String Info;
		if(fileSize <= 0) {
			return "";
		}
		int flags = getFlags();
		int mapper = getMapper();
		Info = "";
		if(getPublisher().length() > 0) {
			Info += ", By " + getPublisher() + (getRegion() != LocType.None ? (" for " + getRegion()) : "");
		}
		else if(getRegion() != LocType.None) {
			Info += ", For " + getRegion();
		}
		if(romSize > 0) Info += ", "+formatSize(romSize)+" ROM";
		if(vromSize > 0) Info += ", "+formatSize(vromSize)+" VROM";
		if(ramSize > 0) Info += ", "+formatSize(ramSize)+" RAM";
		// iNES system bits select mapperNames and Game Boy bits select mbcNames; mapper 0 prints
		// nothing.
		if((flags & 0x1800000) != 0 && mapper > 0) Info += ", " + ((mapper >= 0 && mapper < mapperNames.length) ? mapperNames[mapper] : ("MAP" + mapper));
		else if((flags & 0x0700000) != 0 && mapper > 0) Info += ", " + ((mapper >= 0 && mapper < mbcNames.length) ? mbcNames[mapper] : ("MAP" + mapper));
		if((flags & 0x4000) != 0) { Info += ", PAL"; }
		if((flags & 0x2000) != 0) { Info += ", NTSC"; }
		if((flags & 0x1000) != 0) { Info += ", Battery"; }
		if((flags & 0x0200) != 0) { Info += ", Clock"; }
		if((flags & 0x0400) != 0) { Info += ", Tilt"; }
		if((flags & 0x0800) != 0) { Info += ", Camera"; }
		if((flags & 0x0100) != 0) { Info += ", Rumble"; }
		return Info.length() > 2 ? Info.substring(2) : Info;
	}	
}
