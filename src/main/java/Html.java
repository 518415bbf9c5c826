/*
 * Runs a byte-coded program in a Swing window. The constructor opens the zip named by dataName and
 * reads three things from it: a string pool split on backquotes, the program bytes, and a set of
 * two-dimensional byte tables. It then loops, fetching opcodes from memory until one is zero or
 * negative. Most opcodes work on a three-slot stack held in top, second and third. Opcode 70 does
 * the I/O: setting the title, saving or restoring state, or reading a player line and matching its
 * words against tables 0 to 2, with the results left in vars.
 */
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.TextArea;
import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

// Small stack-based interpreter that loads its program, strings and tables from a zip resource
// and runs a text game in a window.
class Html extends JFrame {
	int result;
	int top;
	int second;
	int third;
	int i;
	int j;
	int pc;
	int unit = 256;
	int clause;
	int wordCount;
	int op = 1;
	int word;
	int operand;
	int k;
	int tables;
	int argument;
	int clauseIndex;
	int status;
	String space = " ";
	String line = space;
	String lastLine = space;
	String scratch;
	String text = space;
	String dataName = "a";
	TextArea input = new TextArea(2, 5);
	JTextPane pane = new JTextPane();
	public static void main(String args[]) { new Html(); }

	// Reads a little-endian 16-bit value.
	int readShort(byte[] bytes, int offset) {
		// The two bytes are combined and cast to short, so values of 32768 and above come back
		// negative; this only runs after unit has become 255.
		return (short)((bytes[offset] & unit) + (bytes[offset + 1] & unit) * 256);
	}

	// Writes a little-endian 16-bit value.
	void writeShort(byte[] bytes, int offset, int value) {
		bytes[offset] = (byte)value;
		bytes[offset + 1] = (byte)(value >> 8 & unit);
	}

	Html() {
		try {
			ZipFile zip = new ZipFile(dataName);
			InputStream in = new BufferedInputStream(zip.getInputStream(zip.getEntry(dataName)));
			tables = in.read();
			byte[][] data = new byte[tables + 1][unit * 8];
			byte[] memory = new byte[unit * unit];
			int[] sizes = new int[unit];
			int[] vars = new int[unit];
			// A count byte times 256 gives the length of the string pool.
			in.read(memory, 0, in.read() * unit);
			String[] strings = new String(memory).split("`");
			pane.setContentType(strings[7]);
			setSize(640, 400);
			Container contentPane = getContentPane();
			contentPane.add(input, strings[8]);
			pane.setEditable(false);
			contentPane.add(new JScrollPane(pane));
			setDefaultCloseOperation(EXIT_ON_CLOSE);
			show();
			// loads the program; from here on unit serves as the byte mask 255
			in.read(memory, 0, in.read() * unit--);
			while(i < tables) {
				// Each table is preceded by its row count and its row width in bytes; sizes keeps
				// counts at i and widths at tables + i.
				in.read(data[i], 0, (sizes[i] = in.read()) * (sizes[tables + i++] = in.read()));
			}
			in.close();
			while(op > 0) {
				op = memory[pc];
				k = word = j = i = 0;
				// Opcode 17 yields 1 when second < top and opcode 15 when they are equal; every
				// other opcode starts from 0.
				result = op == 17 & second < top | op == 15 & second == top ? 1 : 0;
				status = vars[9];
				argument = readShort(memory, pc + 1);
				operand = argument & unit;
				if(op == 62) {
					text += strings[top];
					vars[7] = 1;
				}
				if(op == 70) {
					status = 0;
					scratch = strings[vars[8]];
					// Opcode 70 acts by operand: 4 sets the title, 2 saves, 3 restores, and 0 or 1
					// reads and parses input; a failed file operation sets status to 1.
					if(operand == 4) setTitle(strings[24] + strings[top]);
					try {
						if(operand == 2) {
							// Variables 0 to 254 are packed as shorts into the spare array
							// data[tables], which is written after the tables, and a restore
							// unpacks them in the same order.
							OutputStream out = new FileOutputStream(scratch);
							while(j < unit) writeShort(data[tables], j * 2, vars[j++]);
							while(i <= tables) out.write(data[i++]);
							out.close();
						}
						if(operand == 3) {
							in = new FileInputStream(scratch);
							while(i <= tables) in.read(data[i++]);
							while(j < unit) vars[j] = readShort(data[tables], j++ * 2);
							in.close();
						}
					} catch(Exception fe) { status = 1; }
					if(operand < 2) {
						if(clause < 1) {
							if(vars[14] > 0) line = strings[5];
							else {
								pane.setText(text);
								// When the transcript is shorter than 5100 characters the
								// substring call throws, and the catch leaves the text whole.
								while(k++ < 9) try {
									pane.scrollRectToVisible(new Rectangle(0, unit * unit, unit, unit));
									Thread.sleep(9);
									text = text.substring(text.length() - unit * 20);
								} catch (Exception fe) { }
								// waits until the player has entered a line
								while(line.indexOf("\n") < 0) {
									Thread.sleep(9);
									line = input.getText().toLowerCase();
								}
								text += (line = line.trim() + space);
								strings[6] = line;
								input.setText(space);
								line = line.startsWith(strings[3]) ? lastLine.replaceFirst(Pattern.quote(strings[2]), Matcher.quoteReplacement(line.substring(5))) : line;
								// Seven regex rewrites run, with pattern strings[k] becoming
								// strings[k + 7] for k from 9 to 15.
								for(k = 9; k < 16; line = line.replaceAll(strings[k], strings[7 + k++]));
							}
							// The text after a '.' is kept in strings[5] and used as the next
							// line without waiting for input.
							k = line.indexOf('.');
							if(k > -1) {
								strings[5] = line.substring(k + 1);
								line = line.substring(0, k);
							}
							vars[14] = k < 0 ? 0 : 1;
						}
						strings[1] = strings[0] = space;
						line += space;
						String[] words;
						wordCount = (words = line.split(space)).length;
						// checks every word against the vocabulary tables
						while(i < wordCount) {
							if(!words[i].equals(dataName)) {
								status = 1;
								// Apart from words equal to dataName, each word must be one of the
								// three string indices in some row of tables 0, 1 or 2; otherwise
								// status stays 1.
								for(j = 0; j < 3; j++) for(k = 0; k < sizes[j] * 3;) status = strings[readShort(data[j], k++ * 2)].equals(words[i]) ? 0 : status;
								if(status > 0) {
									strings[2] = words[i];
									lastLine = line;
									i += wordCount;
								}
							}
							i++;
						}
						if(status < 1) {
							i = 0;
							while(++i < sizes[0] * 3 & word < wordCount) {
								if(strings[readShort(data[0], i * 2)].equals(words[word])) {
									vars[2] = i / 3;
									word++;
									break;
								}
							}
							operand = 0;
							while(operand < 2) {
								// This start index exceeds any table of at most 255 rows unless
								// vars[4] is 0.
								i = vars[4] * unit * unit;
								while(++i < sizes[2] * 3 & word < wordCount) {
									if(strings[readShort(data[2], i * 2)].equals(words[word])) {
										vars[4] = i / 3;
										word++;
										break;
									}
								}
								clauseIndex = 0;
								i = 0;
								while(++i < sizes[1] * 3 & word < wordCount) {
									if(strings[readShort(data[1], i * 2)].equals(words[word]) | words[word].equals(dataName)) {
										if((clauseIndex == clause | operand > 0) && words[word].length() > 0) {
											strings[operand] += words[word] + space;
										}
										i = 0;
										word++;
									}
									if(word < wordCount * (1 - operand) && words[word].equals(",")) {
										if(clauseIndex == clause) clause++;
										else if(strings[operand] == space) clauseIndex++;
										i = 0;
										word++;
									}
								}
								// If no comma ended the current clause, clause returns to 0 so the
								// next input reads a fresh line; otherwise the same line is parsed
								// again.
								vars[15] = clause = clauseIndex == clause ? 0 : clause;
								if(strings[operand] != space) {
									i = 0;
									while(++i < sizes[1]) {
										String[] parts = strings[operand].split(space);
										scratch = strings[20];
										// A row matches when every phrase word after the leading
										// empty element occurs among its three strings; a miss
										// sets j to 9.
										for(k = 0; k < 6; k += 2) scratch += strings[readShort(data[1], i * 6 + k)] + space;
										j = 0;
										while(++j < parts.length) j = scratch.indexOf(space + parts[j] + space) < 0 ? 9 : j;
										if(j < 9) {
											vars[3 + operand * 2] = i;
											i += unit;
										}
									}
									status = vars[3 + operand * 2] < 1 ? 3 : status;
									strings[2] = strings[operand];
								}
								// With status 0 this covers phrase 0 and then phrase 1; any
								// failure pushes operand past 1.
								operand += status * 9 + 1;
							}
						}
					}
				}
				vars[9] = status;
				result = op == 11 ? second + top : result;
				result = op == 18 ? pc + 6 : result;
				// The cell offset is row width times second plus top; for example, width 6, second
				// 2 and top 4 give 16.
				i = sizes[operand % tables + tables] * second + top;
				result = op / 2 == 11 ? readShort(data[operand], i) : result;
				if(op == 22) result &= unit;
				result = op == 20 ? operand : result;
				result = op == 30 ? argument : result;
				result = op == 21 ? vars[operand] : result;
				if(op == 71) data[operand][i] = (byte)third;
				if(op == 72) writeShort(data[operand], i, third);
				if(op == 73) vars[operand] = top;
				// Opcodes above 81 branch when top equals the opcode's parity; argument - 3 plus
				// the 3 added below lands on argument.
				pc = op > 81 & top == op % 2 ? argument - 3 : pc;
				pc = op == 50 ? argument : pc;
				pc = op == 51 ? top : pc;
				if(op < 50) {
					third = second;
					second = top;
					top = result;
				}
				// Instruction length is the tens digit mod 5: opcode 11 takes 1, 20 takes 2, 30
				// takes 3, and 50 or 51 take 0, so their target stands.
				pc += op / 10 % 5;
			}
		} catch(Exception e) { e.printStackTrace(); }
	}
}
