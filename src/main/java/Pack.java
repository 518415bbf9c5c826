import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

// Packs the readable game source args[0] into the zip file args[1] that Html runs (entry a):
// the table count, the strings, the program and the tables, as ../shared/GAME.md lays them out.
// In the source a backquoted text is a string and # starts a comment; after "strings" each text
// takes the next index as it is, after "table t w" each value is a 16-bit entry of table t (w bytes
// a row), after "program" a mnemonic is an op, "Name:" a label, and any other value is pushed. A
// value is a number, a label's address, or the index of a text or of a bare word (same text, same index).
class Pack {
	List<String> words = new ArrayList<>();
	List<String> names = Arrays.asList("stop add eq lt here short var getb get jmp go print sys putb put set jz j1".split(" "));
	int[] codes = {0, 11, 15, 17, 18, 30, 21, 22, 23, 50, 51, 62, 70, 71, 72, 73, 82, 83};
	HashMap<String, Integer> labels = new HashMap<>();
	HashMap<String, Integer> index;
	List<String> strings;
	ByteArrayOutputStream program;
	ByteArrayOutputStream[] tables = new ByteArrayOutputStream[256];
	int[] widths = new int[256];
	int count;
	public static void main(String args[]) throws Exception { new Pack(args); }

	int value(String word) {
		if(word.startsWith("`") || !labels.containsKey(word) && !word.matches("-?\\d+")) {
			word = word.replaceFirst("^`", "");
			if(!index.containsKey(word)) {
				index.put(word, strings.size());
				strings.add(word);
			}
			return index.get(word);
		}
		return labels.containsKey(word) ? labels.get(word) : Integer.parseInt(word);
	}

	// Writes pages of 256 bytes, zero padded, after their count.
	void pages(ByteArrayOutputStream out, byte[] bytes) {
		out.write((bytes.length + 255) / 256);
		out.writeBytes(Arrays.copyOf(bytes, (bytes.length + 255) / 256 * 256));
	}

	Pack(String args[]) throws Exception {
		String[] parts = new String(Files.readAllBytes(Paths.get(args[0]))).split("`", -1);
		for(int i = 0; i < parts.length; i++) {
			if(i % 2 > 0) words.add("`" + parts[i]);
			else for(String word : parts[i].replaceAll("#.*", "").trim().split("\\s+")) if(word.length() > 0) words.add(word);
		}
		// The first pass finds the labels, the second writes with them.
		for(int pass = 0; pass < 2; pass++) {
			index = new HashMap<>();
			strings = new ArrayList<>();
			program = new ByteArrayOutputStream();
			int mode = -1;
			for(int i = 0; i < words.size(); i++) {
				String word = words.get(i);
				int op = names.indexOf(word);
				if(word.equals("strings")) mode = -2;
				else if(word.equals("program")) mode = -1;
				else if(word.equals("table")) {
					tables[mode = value(words.get(++i))] = new ByteArrayOutputStream();
					widths[mode] = value(words.get(++i));
					count = Math.max(count, mode + 1);
				}
				else if(mode == -2) strings.add(word.substring(1));
				else if(mode >= 0) {
					int value = value(word);
					tables[mode].write(value);
					tables[mode].write(value >> 8);
				}
				else if(word.matches("\\w+:")) labels.put(word.replace(":", ""), program.size());
				else if(op < 0) {
					program.write(20);
					program.write(value(word));
				}
				else {
					program.write(op = codes[op]);
					// The size of an op is op / 10 % 5 bytes, as Html steps, but for 0, 50 and 51.
					int size = op == 0 | op == 51 ? 1 : op == 50 ? 3 : op / 10 % 5;
					int operand = size > 1 ? value(words.get(++i)) : 0;
					if(size > 1) program.write(operand);
					if(size > 2) program.write(operand >> 8);
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(count);
		pages(out, (String.join("`", strings) + "`").getBytes("US-ASCII"));
		pages(out, program.toByteArray());
		for(int i = 0; i < count; i++) {
			out.write(tables[i].size() / widths[i]);
			out.write(widths[i]);
			tables[i].writeTo(out);
		}
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(args[1]));
		zip.putNextEntry(new ZipEntry("a"));
		out.writeTo(zip);
		zip.close();
	}
}
