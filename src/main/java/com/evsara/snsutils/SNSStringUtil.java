package com.evsara.snsutils;

public class SNSStringUtil
{
	// English plural of an item name for a count ("Coin" -> "Coins", "Ruby" -> "Rubies");
	// a name already ending in s stays as it is
	public static String getPluralWord(String word, int count)
	{
		if (count == 1 || word.length() == 0 || word.endsWith("s")) {
			return word;
		}
		if (word.endsWith("y") && word.length() > 1 && "aeiou".indexOf(word.charAt(word.length() - 2)) < 0) {
			return word.substring(0, word.length() - 1) + "ies";
		}
		if (word.endsWith("x") || word.endsWith("ch") || word.endsWith("sh")) {
			return word + "es";
		}
		return word + "s";
	}
}
