/*
 * Static helpers for strings, numbers, XML elements and streams, used mainly by the JSON codec. An
 * instance also serves as a result holder, pairing a parsed JsonValue with the index after it,
 * which is what parseValue returns. parseNumberOrDefault wraps parseNumber and turns its
 * exceptions into a fallback value. indexOfString, splitString and padZeros also feed
 * checkVersionExpiry, which keeps an expiry marker in the preferences and throws once the build
 * counts as expired.
 */
package unnamed;

import com.eltenex.mongosql.MainWindow;

import java.text.NumberFormat;

public final class TextUtil {
 
 /**
  * Null here stands for a JSON null value.
  */
 public JsonValue value;
 /**
  * Index just past the parsed value in the source text.
  */
 public int position;
 
 public TextUtil( JsonValue theValue, int thePosition ) {
  this.value = theValue;
  this.position = thePosition;
 }
 
 public static boolean sameString( String theStringA, String theStringB ) {
  // Both null gives true; exactly one null gives false.
  if ( (theStringA==null)==(theStringB==null) ) {
    if ( theStringA==null ) {
      return true;
    } else {
      return theStringA.equals(theStringB);
    }
  } else {
  }
  return false;
 }
 public static int indexOfString( String[] theArray, String theString ) {
  int aCount = theArray.length;
  int aIndex = 0;
  // A linear search that returns the first match, or -1 when there is none; a null element reached
  // before a match throws from equals.
  while ( !(aIndex==aCount || theArray[aIndex].equals(theString)) ) {
    ++aIndex;
  }
  if ( aIndex==aCount ) {
    aIndex = -1;
  }
  return aIndex;
 }
 public static String[] splitString( String theString, String theSplitter, boolean theTrimEmptyTrailers ) {
  // A null splitter means the first character is the splitter, so ",a,b" gives a and b.
  if ( theSplitter==null ) {
    if ( theString.length()==0 ) {
      theSplitter = "zz";
    } else {
      theSplitter = theString.substring(0,1);
      theString = theString.substring(1);
    }
  }
  if ( (theString.length()==0) && (theTrimEmptyTrailers) ) {
    return new String[0];
  } else {
    // The backslash makes a single punctuation splitter such as "|" match literally. The limit of
    // -1 keeps trailing empties, so "a|" gives a and an empty string.
    return theString.split("\\"+theSplitter,-1);
  }
 }
 public static String padZeros( String theString, int theDigitCount ) {
  String aPadding = null;
  // Longer input is cut to its first theDigitCount characters and shorter input is left-padded:
  // ("7",2) gives 07, and ("123",2) gives 12.
  int aCount = theDigitCount-theString.length();
  if ( aCount<0 ) {
    theString = theString.substring(0,theDigitCount);
  }
  else if ( aCount>0 ) {
    aPadding = String.valueOf('0');
  }
  for ( int aLoop=0; aLoop<aCount; ++aLoop ) {
    theString = aPadding+theString;
  }
  return theString;
 }
 public static double parseNumberOrDefault( String theString, boolean theIntegersOnly, int theBase, double theDefault ) {
  try {
    return parseNumber(theString,theIntegersOnly,theBase);
  }
  catch ( Exception ex ) {
  }
  return theDefault;
 }
 /**
  * Trims and uppercases, then accepts one leading '-'; a leading '+' is rejected. Base 0 picks 16
  * after a 0x prefix and 10 otherwise, while base 16 just skips an optional 0x. Other bases always
  * fail. Integer-only mode rejects 1.5, and "-0" is rejected because a negated zero counts as
  * invalid. Failures throw with the remaining text in the message.
  */
 public static double parseNumber( String theString, boolean theIntegersOnly, int theBase ) {
  try {
  theString = theString.trim();
  double theNumber = 0;
  boolean aNumberFlag = (theString.length()>0);
  if ( aNumberFlag ) {
    theString = theString.toUpperCase();
    int anIndex = 0;
    boolean aNegativeFlag = startsWith(theString,"-");
    if ( aNegativeFlag ) {
      ++anIndex;
    }
    if ( theBase==0 ) {
      if ( (theString.indexOf("0X",anIndex)==anIndex) ) {
        theBase = 16;
        anIndex += 2;
      } else {
        theBase = 10;
      }
    }
    else if ( theBase==16 ) {
      if ( (theString.indexOf("0X",anIndex)==anIndex) ) {
        anIndex += 2;
      }
    }
    theString = theString.substring(anIndex);
    aNumberFlag = (theString.length()>0);
    if ( aNumberFlag ) {
      switch ( theBase ) {
        case 10:
          // Allows ".5" and "1E3". A lone "." passes the pattern but parseDouble throws, which
          // also ends as a failure.
          aNumberFlag = java.util.regex.Pattern.matches("^[0-9]*(?:\\.\\d*)?(?:E[-+]?\\d+)?$",theString);
          if ( aNumberFlag ) {
            theNumber = Double.parseDouble(theString);
          }
          break;
        case 16:
          aNumberFlag = java.util.regex.Pattern.matches("[0123456789ABCDEF]{"+theString.length()+"}",theString);
          if ( aNumberFlag ) {
            // More than 16 hex digits overflow a long, and parseLong throws.
            theNumber = Long.parseLong(theString,16);
          }
          break;
        default:
          aNumberFlag = false;
          break;
      }
    }
    if ( (aNumberFlag) && (theIntegersOnly) && (Math.floor(theNumber)!=theNumber) ) {
      aNumberFlag = false;
    }
    if ( (aNumberFlag) && (aNegativeFlag) ) {
      if ( theNumber==0 ) {
        aNumberFlag = false;
      } else {
        theNumber = -theNumber;
      }
    }
  }
  if ( !aNumberFlag ) {
    throw new Exception("Invalid number ["+theString+"].");
  }
  return theNumber;
  }
  catch ( Throwable ex ) {
    throw sneakyThrow(ex);
  }
 }
 public static String formatNumber( double theNumber ) {
  NumberFormat aFormat;
  // The default-locale format sets the decimal separator. Grouping is off and up to 99 fraction
  // digits are allowed, so 1234.5678 prints as 1234.5678 rather than 1,234.568, and 5.0 prints as
  // 5.
  aFormat = NumberFormat.getInstance();
  aFormat.setGroupingUsed(false);
  aFormat.setMinimumIntegerDigits(1);
  aFormat.setMaximumIntegerDigits(99);
  aFormat.setMinimumFractionDigits(0);
  aFormat.setMaximumFractionDigits(99);
  return aFormat.format(theNumber);
 }
 public static boolean startsWith( String theString, String theCompare ) {
  if ( theString.indexOf(theCompare)==0 ) {
    return true;
  } else {
    return false;
  }
 }
 public static String replaceAll( String theText, String theFind, String theReplace ) {
  int aFindLength = theFind.length();
  int aReplaceLength = theReplace.length();
  StringBuffer aBuffer = new StringBuffer(theText);
  int anIndex = 0;
  // The index skips past each inserted replacement, so replacing a with aa in "a" gives "aa" and
  // does not loop.
  while ( anIndex<aBuffer.length() ) {
    anIndex = aBuffer.indexOf(theFind,anIndex);
    if ( anIndex==-1 ) {
      break;
    } else {
      aBuffer.replace(anIndex,anIndex+aFindLength,theReplace);
      anIndex += aReplaceLength;
    }
  }
  return aBuffer.toString();
 }
 
 public static byte[] readAllBytes( java.io.InputStream theInputStream ) throws java.io.IOException {
  java.util.Vector aByteList = new java.util.Vector();
  int aCount = 0;
  // Each full 20,000-byte buffer is stored as it is and a fresh buffer of the same size is
  // allocated. At end of stream only the filled part of the last buffer is copied, and then all
  // chunks are joined in order.
  byte[] aBytes = new byte[20000];
  int aBufferPosition = 0;
  int aBufferReadSize;
  while ( true ) {
    aBufferReadSize = theInputStream.read(aBytes,aBufferPosition,aBytes.length-aBufferPosition);
    if ( aBufferReadSize==-1 ) {
      if ( aBufferPosition>0 ) {
        byte[] aChunk = new byte[aBufferPosition];
        System.arraycopy(aBytes,0,aChunk,0,aBufferPosition);
        aByteList.add(aChunk);
        aCount += aBufferPosition;
      }
      break;
    } else if ( (aBufferPosition+=aBufferReadSize)==aBytes.length ) {
      aByteList.add(aBytes);
      aCount += aBufferPosition;
      aBytes = new byte[aBufferPosition];
      aBufferPosition = 0;
    }
  }
  aBytes = new byte[aCount];
  aBufferPosition = 0;
  aCount = aByteList.size();
  for ( int anIndex = 0; anIndex<aCount; ++anIndex ) {
    byte[] aChunk = ((byte[])aByteList.get(anIndex));
    aBufferReadSize = aChunk.length;
    System.arraycopy(aChunk,0,aBytes,aBufferPosition,aBufferReadSize);
    aBufferPosition += aBufferReadSize;
  }
  return aBytes;
 }
 public static java.util.ArrayList childElements( org.w3c.dom.Element theElement, String theTagName ) {
  java.util.ArrayList anArrayList = new java.util.ArrayList();
  // Only direct children are examined; a null tag name matches every element.
  org.w3c.dom.NodeList aNodeList = theElement.getChildNodes();
  int aCount = aNodeList.getLength();
  for ( int anIndex = 0; anIndex<aCount; ++anIndex ) {
    org.w3c.dom.Node aNode = aNodeList.item(anIndex);
    if ( (aNode instanceof org.w3c.dom.Element) ) {
      org.w3c.dom.Element theChildElement = (org.w3c.dom.Element)aNode;
      if ( (theTagName==null) || (theChildElement.getTagName().equals(theTagName)) ) {
        anArrayList.add(theChildElement);
      }
    }
  }
  return anArrayList;
 }
 public static String getAttributeOrDefault( org.w3c.dom.Element theElement, String theName, String theDefault ) {
  // The attribute node tells an absent attribute from an empty one, so the default is returned
  // only when the attribute is absent.
  org.w3c.dom.Attr aNode = theElement.getAttributeNode(theName);
  if ( aNode==null ) {
    return theDefault;
  } else {
    return aNode.getValue();
  }
 }
 public static int skipWhitespace( String theText, int theIndex ) {
  int aLength = theText.length();
  int aPosition = theIndex;
  while ( (aPosition<aLength) ) {
    char aChar = theText.charAt(aPosition);
    // Backspace is also treated as whitespace. The result is the text length when only whitespace
    // remains.
    if ( (aChar=='\b') || (aChar=='\t') || (aChar=='\n') || (aChar=='\f') || (aChar=='\r') || (aChar==' ') ) {
      ++aPosition;
    } else {
      break;
    }
  }
  return aPosition;
 }
 public static boolean matchesAt( String theText, int theIndex, String theCompareText ) {
  int aLength = theText.length();
  int aNeededLength = theCompareText.length();
  // Returns false when the text is too short, rather than throwing.
  if ( (theIndex+aNeededLength<=aLength) && (theText.substring(theIndex,theIndex+aNeededLength).equals(theCompareText)) ) {
    return true;
  }
  return false;
 }
 /**
  * Lowercase hex with an optional minimum width; -1 turns padding off and longer values are never
  * cut. A minus sign takes one place of the width, so toHex(-5,4) gives -005, and toHex(255,2)
  * gives ff.
  */
 public static String toHex( int theValue, int theDigitCount ) {
  String aText = "";
  boolean aNegativeFlag = (theValue<0);
  if ( aNegativeFlag ) {
    theValue = -theValue;
    if ( theDigitCount!=-1 ) {
      --theDigitCount;
    }
  }
  while ( theValue!=0 ) {
    int aDigit = theValue%16;
    aText = "0123456789abcdef".substring(aDigit,aDigit+1)+aText;
    theValue /= 16;
  }
  if ( aText.length()==0 ) {
    aText = "0";
  }
  if ( theDigitCount!=-1 ) {
    while ( aText.length()<theDigitCount ) {
      aText = "0"+aText;
    }
  }
  if ( aNegativeFlag ) {
    aText = "-"+aText;
  }
  return aText;
 }
 public static void checkVersionExpiry() {
  try {
  // Previously expired markers are kept in the preferences as one pipe-separated string.
  String aCurrent = MainWindow.getPref("ExpiredVersions","");
  int anIndex = indexOfString(splitString(aCurrent,"|",true),"1.5.001");
  boolean aValidFlag = false;
  // A marker already in the list skips the date check and leaves aValidFlag false, so an expired
  // build stays expired even if the clock goes back.
  if ( anIndex==-1 ) {
    String[] aCharTable = new String[] { "z","y","x","w","v","u","t","s","r","q","p","o","n","m","l","k","j","i","h","g","f","e","d","c","b","a","9","8","7","6","5","4","3","2","1","0" };
    // The cutoff's year, month and day are positions of single characters in the table, offset by
    // 2000 or by 1, and joined as a zero-padded year-month-day string.
    int aYear = 2000+indexOfString(aCharTable,"m");
    int aMonth = 1+indexOfString(aCharTable,"t");
    int aDay = 1+indexOfString(aCharTable,"5");
    String aDate = new StringBuilder().append(aYear).append("-").append(padZeros(new StringBuilder().append(aMonth).toString(),2)).append("-").append(padZeros(new StringBuilder().append(aDay).toString(),2)).toString();
    boolean aTime = false;
    if ( aDate!=null ) {
      Moment aMoment = Moment.parse(new StringBuilder().append(aDate).append(" 00:00:00.000").toString());
      // Expired once the current time reaches the start of the cutoff day as parsed by Moment.
      aTime = Moment.nowMillis()>=aMoment.toMillis();
    }
    boolean anExpiredFlag = aTime;
    if ( anExpiredFlag ) {
      // The pipe separator matches the one splitString uses when reading the list.
      if ( aCurrent.length()>0 ) {
        aCurrent += "|";
      } 
      MainWindow.setPref("ExpiredVersions",new StringBuilder().append(aCurrent).append("1.5.001").toString());
    }
    aValidFlag = !anExpiredFlag;
  }
  if ( aValidFlag == false ) {
    throw new Exception("This version has expired.  Please goto https://updates.example/downloads or email support@updates.example for updates.");
  }
  }
  catch ( Throwable ex ) {
    throw sneakyThrow(ex);
  }
 }
 
 // Rethrows any throwable without declaring it.
 private static <T extends Throwable> RuntimeException sneakyThrow( Throwable theThrown ) throws T {
  // Same unchecked rethrow as in the codec, which lets the checked exception from
  // checkVersionExpiry leave without a throws clause.
  throw (T)theThrown;
 }
}
