package fr.veldafen.nscodearray.example;

import fr.veldafen.nscodearray.NsCodeArray;

import java.util.Arrays;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the example context and, for each argument NAME or NAME:CODE, prints the code array NAME
 * and, when a code is given, the label of that code.
 */
public class NsCodeArrayExample {

	public static void main(String[] args) {
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("nscodearray-example.xml")) {
			for (String arg : args) {
				// A limit of 2 splits at the first colon only, so a code may contain colons. With
				// no colon there is one element.
				String[] nameAndCode = arg.split(":", 2);
				// An unknown name prints null.
				System.out.println(nameAndCode[0] + " = " + Arrays.deepToString(NsCodeArray.getCodeArray(nameAndCode[0])));
				if (nameAndCode.length > 1) {
					System.out.println(arg + " = " + NsCodeArray.getCodeValue(nameAndCode[0], nameAndCode[1]));
				}
			}
		}
	}
}
