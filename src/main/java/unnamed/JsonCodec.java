/*
 * Converts a tree of JsonValue objects to text and back. toJson walks the tree recursively through
 * writeValue, which appends everything to one shared StringBuilder. parseJson runs a
 * recursive-descent parser, parseValue, that returns each value together with the index just past
 * it, packed in a TextUtil holder. Both public entry points pass the lite flag as false and turn
 * any failure into a null result, so a caller cannot tell a failed parse from the literal null.
 * When the lite flag is set, both directions switch to pipe quotes, one-letter constants and
 * tagged objects for dates and times.
 */
package unnamed;

public final class JsonCodec {
 
 /**
  * The parser always accepts double and single quotes, and accepts the pipe only in lite mode; the
  * writer emits the pipe in lite mode and the double quote otherwise.
  */
 private static char DOUBLE_QUOTE = '"';
 private static char SINGLE_QUOTE = '\'';
 private static char PIPE_QUOTE = '|';
 
 /**
  * Any exception returns null instead of partial text, for example a date or time value, which has
  * no standard form, or an unrecognised JsonValue subclass.
  */
 public static String toJson( JsonValue theJsonValue ) {
  StringBuilder aBuilder = new StringBuilder();
  try {
    writeValue(theJsonValue,false,aBuilder);
    return aBuilder.toString();
  }
  catch ( Exception ex ) {
    return null;
  }
 }
 
 /**
  * Only the first complete value is returned and any text after it is not examined, so "[1] x"
  * yields the one-element array.
  */
 public static JsonValue parseJson( String theJson ) {
  try {
    return parseValue(theJson,false,0).value;
  }
  catch ( Exception ex ) {
    return null;
  }
 }
 
 /**
  * The loop usually runs once; it exists so a JsonString whose text is null can be rewritten to
  * null and re-dispatched through the null branch by continue. Checked exceptions leave unchecked
  * through sneakyThrow, so toJson's catch sees them.
  */
 private static void writeValue( JsonValue theJsonValue, boolean theLiteFlag, StringBuilder theTarget ) {
  try {
  while ( true ) {
    // The chosen quote is used only for the _Type tag of date and time objects; strings and keys
    // get their quotes from quoteString.
    char aQuote = (theLiteFlag) ? PIPE_QUOTE : DOUBLE_QUOTE;
    if ( theJsonValue==null ) {
      if ( theLiteFlag ) {
        theTarget.append('n');
      } else {
        theTarget.append("null");
      }
    }
    else if ( (theJsonValue instanceof JsonArray) ) {
      JsonArray anArray = (JsonArray)theJsonValue;
      theTarget.append('[');
      // A comma goes before every element except the first, so an empty array is written as [].
      int aCount = anArray.size();
      for ( int anIndex = 0; anIndex<aCount; ++anIndex ) {
        if ( anIndex>0 ) {
          theTarget.append(',');
        }
        writeValue(anArray.get(anIndex),theLiteFlag,theTarget);
      }
      theTarget.append(']');
    }
    else if ( (theJsonValue instanceof JsonDateTime) ) {
      if ( theLiteFlag ) {
        JsonDateTime aDateTime = (JsonDateTime)theJsonValue;
        // Splits milliseconds since the epoch into whole days and milliseconds within the day;
        // 90,000,000 ms gives Date 1 and Time 3,600,000. Division truncates toward zero, so -1 ms
        // gives Date 0 and Time -1, which the parser adds back to -1.
        long aSystemTime = aDateTime.moment.toMillis();
        int aDate = (int)(aSystemTime/(24*60*60*1000));
        int aTime = (int)(aSystemTime%(24*60*60*1000));
        // Keys are written bare, e.g. {_Type:|DateTime|,Date:1,Time:3600000}, which the parser's
        // bare-key branch reads back.
        theTarget.append("{_Type:").append(aQuote).append("DateTime").append(aQuote).append(",Date:").append(TextUtil.formatNumber(aDate)).append(",Time:").append(TextUtil.formatNumber(aTime)).append("}");
      } else {
        // Standard JSON has no date form, so this makes toJson return null.
        throw new Exception("Invalid JSON object.");
      }
    }
    else if ( (theJsonValue instanceof JsonDate) ) {
      if ( theLiteFlag ) {
        JsonDate aDate = (JsonDate)theJsonValue;
        long aSystemTime = aDate.moment.toMillis();
        // Only the day count is kept; the time of day is dropped.
        int aMsec = (int)(aSystemTime/(24*60*60*1000));
        theTarget.append("{_Type:").append(aQuote).append("Date").append(aQuote).append(",Date:").append(TextUtil.formatNumber(aMsec)).append("}");
      }  else {
        throw new Exception("Invalid JSON object.");
      }
    }
    else if ( (theJsonValue instanceof JsonTime) ) {
      if ( theLiteFlag ) {
        JsonTime aTime = (JsonTime)theJsonValue;
        long aSystemTime = aTime.moment.toMillis();
        // Only the milliseconds within the day are kept, so 90,000,000 ms is written as Time
        // 3,600,000.
        int aMsec = (int)(aSystemTime%(24*60*60*1000));
        theTarget.append("{_Type:").append(aQuote).append("Time").append(aQuote).append(",Time:").append(TextUtil.formatNumber(aMsec)).append("}");
      } else {
        throw new Exception("Invalid JSON object.");
      }
    }
    else if ( (theJsonValue instanceof JsonBoolean) ) {
      JsonBoolean aBoolean = (JsonBoolean)theJsonValue;
      if ( theLiteFlag ) {
        theTarget.append((aBoolean.value) ? 't' : 'f');
      } else {
        theTarget.append((aBoolean.value) ? "true" : "false");
      }
    }
    else if ( (theJsonValue instanceof JsonNumber) ) {
      JsonNumber aNumber = (JsonNumber)theJsonValue;
      theTarget.append(TextUtil.formatNumber(aNumber.value));
    }
    else if ( (theJsonValue instanceof JsonObject) ) {
      JsonObject anObject = (JsonObject)theJsonValue;
      theTarget.append('{');
      // Keys are written in the list's order, and each value is fetched by name from the object.
      java.util.List anArray = anObject.keys;
      int aCount = anArray.size();
      for ( int anIndex = 0; anIndex<aCount; ++anIndex ) {
        String aName = (String)anArray.get(anIndex);
        if ( anIndex>0 ) {
          theTarget.append(',');
        }
        // Quotes are not forced, so a key of plain printable ASCII is written bare, e.g. {name:1},
        // and is quoted only when it needs an escape.
        theTarget.append(quoteString(aName,theLiteFlag,false));
        theTarget.append(':');
        writeValue(anObject.get(aName),theLiteFlag,theTarget);
      }
      theTarget.append('}');
    }
    else if ( (theJsonValue instanceof JsonString) ) {
      JsonString aString = (JsonString)theJsonValue;
      String aText = aString.value;
      if ( aText==null ) {
        theJsonValue = null;
        continue;
      }
      else if ( (theLiteFlag) && (aText.length()==0) ) {
        theTarget.append('e');
      } else {
        // Quotes are forced so that a value such as abc stays a string and is not read back as a
        // bare token.
        theTarget.append(quoteString(aText,theLiteFlag,true));
      }
    } 
    else {
      throw new Exception("Invalid JSON object.");
    }
    // Each branch falls through to here except the null-text string case, which loops once more.
    break;
  }
  }
  catch ( Throwable ex ) {
    throw sneakyThrow(ex);
  }
 }
 
 /**
  * Skips whitespace from theIndex and dispatches on the first character: a quote starts a string,
  * a brace starts an object and a bracket starts an array. Keywords come next, and anything else
  * is read as a number. The result pairs the value with the index after it, which callers use to
  * continue scanning.
  */
 private static TextUtil parseValue( String theText, boolean theLiteFlag, int theIndex ) {
  try {
  JsonValue aValue;
  int aLength = theText.length();
  int aPosition = TextUtil.skipWhitespace(theText,theIndex);
  if ( aPosition>=aLength ) {
    throw new Exception("Invalid JSON definition.");
  } else {
    char aCharacter = theText.charAt(aPosition);
    // The string must close with the same character that opened it; an unescaped quote of the
    // other kind is kept as ordinary text.
    if ( (aCharacter==DOUBLE_QUOTE) || (aCharacter==SINGLE_QUOTE) || (theLiteFlag) && (aCharacter==PIPE_QUOTE) ) {
      char aQuote = aCharacter;
      StringBuilder aString = new StringBuilder();
      ++aPosition;
      while ( (aPosition<aLength) ) {
        aCharacter = theText.charAt(aPosition);
        if ( aCharacter==aQuote ) {
          break;
        } else {
          ++aPosition;
          // An escaped opening quote stands for itself. An escape letter that is not listed, such
          // as \q, also yields the letter itself, because the default case leaves aCharacter
          // unchanged unless it is a digit.
          if ( aCharacter=='\\' ) {
            if ( aPosition==aLength ) {
              throw new Exception("Invalid JSON definition.");
            } else {
              aCharacter = theText.charAt(aPosition);
              ++aPosition;
              if ( aCharacter!=aQuote ) {
                switch ( aCharacter ) {
                  case 'b':
                    aCharacter = '\b';
                    break;
                  case 't':
                    aCharacter = '\t';
                    break;
                  case 'n':
                    aCharacter = '\n';
                    break;
                  case 'f':
                    aCharacter = '\f';
                    break;
                  case 'r':
                    aCharacter = '\r';
                    break;
                  case '\\':
                    aCharacter = '\\';
                    break;
                  case 'x':
                  case 'X':
                    // Exactly two hex digits follow, so \x41 gives 'A'; parseNumber rejects
                    // non-hex text and the result becomes NaN.
                    if ( aPosition+2>aLength ) {
                      throw new Exception("Invalid JSON definition.");
                    } else {
                      double aNumber = TextUtil.parseNumberOrDefault(theText.substring(aPosition,aPosition+2),true,16,Double.NaN);
                      if ( Double.isNaN(aNumber) ) {
                        throw new Exception("Invalid JSON definition.");
                      } else {
                        aCharacter = (char)aNumber;
                        aPosition += 2;
                      }
                    }
                    break;
                  case 'u':
                  case 'U':
                    if ( aPosition+4>aLength ) {
                      throw new Exception("Invalid JSON definition.");
                    } else {
                      double aNumber = TextUtil.parseNumberOrDefault(theText.substring(aPosition,aPosition+4),true,16,Double.NaN);
                      if ( Double.isNaN(aNumber) ) {
                        throw new Exception("Invalid JSON definition.");
                      } else {
                        aCharacter = (char)aNumber;
                        aPosition += 4;
                      }
                    }
                    break;
                  default:
                    if ( (aCharacter>='0') && (aCharacter<='9') ) {
                      --aPosition;
                      if ( aPosition+3>aLength ) {
                        throw new Exception("Invalid JSON definition.");
                      } else {
                        double aNumber = TextUtil.parseNumberOrDefault(theText.substring(aPosition,aPosition+3),true,8,Double.NaN);
                        if ( Double.isNaN(aNumber) ) {
                          throw new Exception("Invalid JSON definition.");
                        } else {
                          aCharacter = (char)aNumber;
                          aPosition += 3;
                        }
                      }
                    }
                    break;
                }
              }
            }
          }
          aString.append(aCharacter);
        }
      }
      // Reaching the end of the text without the closing quote fails.
      if ( aPosition==aLength ) {
        throw new Exception("Invalid JSON definition.");
      } else {
        aValue = new JsonString(aString.toString());
        ++aPosition;
      }
    }
    else if ( aCharacter=='{' ) {
      // aCount counts commas consumed so far, so a '}' right after '{' ends an empty object, while
      // a '}' after a comma is not treated as the end and goes to the key parsing instead.
      aValue = new JsonObject();
      JsonObject anObject = (JsonObject)aValue;
      int aCount = 0;
      ++aPosition;
      while ( true ) {
        aPosition = TextUtil.skipWhitespace(theText,aPosition);
        // At the end of the text, charAt throws, which ends the parse with an exception.
        aCharacter = theText.charAt(aPosition);
        if ( (aCount==0) && (aCharacter=='}') ) {
          break;
        } else {
          String aName;
          if ( (aCharacter==DOUBLE_QUOTE) || (aCharacter==SINGLE_QUOTE) || (theLiteFlag) && (aCharacter==PIPE_QUOTE) ) {
            TextUtil aResult = parseValue(theText,theLiteFlag,aPosition);
            aName = ((JsonString)aResult.value).toString();
            // The search jumps to the next colon after the quoted key.
            int anIndex = theText.indexOf(":",aResult.position);
            if ( anIndex==-1 ) {
              throw new Exception("Invalid JSON definition.");
            } else {
              aPosition = anIndex+1;
            }
          } else {
            // A bare key is the text up to the next colon, trimmed, so " Date :5" gives the key
            // Date; a colon right at the start is rejected as an empty key.
            int anIndex = theText.indexOf(":",aPosition);
            if ( (anIndex==-1) || (anIndex==aPosition) ) {
              throw new Exception("Invalid JSON definition.");
            } else {
              aName = theText.substring(aPosition,anIndex);
              aName = aName.trim();
              aPosition = anIndex+1;
            }
          }
          TextUtil aResult = parseValue(theText,theLiteFlag,aPosition);
          anObject.put(aName,aResult.value);
          aPosition = TextUtil.skipWhitespace(theText,aResult.position);
          aCharacter = theText.charAt(aPosition);
          if ( aCharacter=='}' ) {
            break;
          } else if ( aCharacter==',' ) {
            ++aPosition;
            ++aCount;
          } else {
            throw new Exception("Invalid JSON definition.");
          }
        }
      }
      ++aPosition;
      // In lite mode an object tagged with _Type becomes a date value. Date:1 gives 86,400,000 ms,
      // and Date:1,Time:3600000 gives 90,000,000 ms. A Time value is used as milliseconds since
      // the epoch, so it lands within the epoch's first day. Other _Type values leave the plain
      // object.
      if ( theLiteFlag ) {
        JsonValue aKind = anObject.get("_Type");
        if ( aKind==null ) {
        } else if ( aKind instanceof JsonString ) {
          String aType = ((JsonString)aKind).value;
          if ( aType.equals("Date") ) {
            JsonNumber aDate = (JsonNumber)anObject.get("Date");
            long aMsec = (long)aDate.value*(24*60*60*1000);
            aValue = new JsonDate(new Moment(aMsec));
          }
          else if ( aType.equals("DateTime") ) {
            JsonNumber aDate = (JsonNumber)anObject.get("Date");
            JsonNumber aTime = (JsonNumber)anObject.get("Time");
            long aMsec = (long)aDate.value*(24l*60l*60l*1000l)+(long)aTime.value;
            aValue = new JsonDateTime(new Moment(aMsec));
          }
          else if ( aType.equals("Time") ) {
            JsonNumber aTime = (JsonNumber)anObject.get("Time");
            long aMsec = (long)aTime.value;
            aValue = new JsonTime(new Moment(aMsec));
          }
        }
      }
    }
    else if ( aCharacter=='[' ) {
      aValue = new JsonArray();
      JsonArray anArray = (JsonArray)aValue;
      // Same comma counting as objects: ']' ends the array only when it comes directly after '['
      // or after an element.
      int aCount = 0;
      ++aPosition;
      while ( true ) {
        aPosition = TextUtil.skipWhitespace(theText,aPosition);
        aCharacter = theText.charAt(aPosition);
        if ( (aCount==0) && (aCharacter==']') ) {
          break;
        } else {
          TextUtil aResult = parseValue(theText,theLiteFlag,aPosition);
          anArray.values.add(aResult.value);
          aPosition = TextUtil.skipWhitespace(theText,aResult.position);
          aCharacter = theText.charAt(aPosition);
          if ( aCharacter==']' ) {
            break;
          } else if ( aCharacter==',' ) {
            ++aPosition;
            ++aCount;
          } else {
            throw new Exception("Invalid JSON definition.");
          }
        }
      }
      ++aPosition;
    }
    else if ( (TextUtil.matchesAt(theText,aPosition,"false")) || (theLiteFlag) && (aCharacter=='f') ) {
      aValue = new JsonBoolean(false);
      aPosition += (TextUtil.matchesAt(theText,aPosition,"false")) ? 5 : 1;
    }
    else if ( (TextUtil.matchesAt(theText,aPosition,"true")) || (theLiteFlag) && (aCharacter=='t') ) {
      aValue = new JsonBoolean(true);
      aPosition += (TextUtil.matchesAt(theText,aPosition,"true")) ? 4 : 1;
    }
    else if ( (TextUtil.matchesAt(theText,aPosition,"null")) || (theLiteFlag) && (aCharacter=='n') ) {
      // A JSON null is returned as a Java null value inside the holder.
      aValue = null;
      aPosition += (TextUtil.matchesAt(theText,aPosition,"null")) ? 4 : 1;
    }
    else if ( (TextUtil.matchesAt(theText,aPosition,"NaN")) || (theLiteFlag) && (aCharacter=='N') ) {
      aValue = new JsonNumber(Double.NaN);
      aPosition += (TextUtil.matchesAt(theText,aPosition,"NaN")) ? 3 : 1;
    }
    else if ( (TextUtil.matchesAt(theText,aPosition,"Infinity")) || (theLiteFlag) && (aCharacter=='I') ) {
      aValue = new JsonNumber(Double.POSITIVE_INFINITY);
      aPosition += (TextUtil.matchesAt(theText,aPosition,"Infinity")) ? 8 : 1;
    }
    else if ( (theLiteFlag) && (aCharacter=='e') ) {
      aValue = new JsonString("");
      ++aPosition;
    } 
    else {
      // A number runs up to the nearest ',', '}' or ']', or to the end of the text, so in "[12
      // ,3]" the slice is "12 ", which parseNumber trims.
      int anIndex1 = theText.indexOf(',',aPosition);
      int anIndex2 = theText.indexOf('}',aPosition);
      int anIndex3 = theText.indexOf(']',aPosition);
      if ( anIndex1==-1 ) {
        anIndex1 = aLength;
      }
      if ( anIndex2==-1 ) {
        anIndex2 = aLength;
      }
      if ( anIndex3==-1 ) {
        anIndex3 = aLength;
      }
      if ( (anIndex1==0) || (anIndex2==0) || (anIndex3==0) ) {
        throw new Exception("Invalid JSON definition.");
      } else {
        int anEnd = (anIndex1<=anIndex2) ? anIndex1 : anIndex2;
        anEnd = (anEnd<=anIndex3) ? anEnd : anIndex3;
        String aText = theText.substring(aPosition,anEnd);
        aPosition = anEnd;
        // Base 0 lets parseNumber take decimal text such as 1E3 (1000) or a 0x prefix such as 0x1F
        // (31); anything it rejects becomes NaN and fails here.
        double aNumber = TextUtil.parseNumberOrDefault(aText,false,0,Double.NaN);
        if ( Double.isNaN(aNumber) ) {
          throw new Exception("Invalid JSON definition.");
        } else {
          aValue = new JsonNumber(aNumber);
        }
      }
    }
  }
  // The returned position is the next index to scan, not the end of the value's text.
  return new TextUtil(aValue,aPosition);
  }
  catch ( Throwable ex ) {
    throw sneakyThrow(ex);
  }
 }
 
 /**
  * Escapes quote characters, backslash, control characters and characters outside printable ASCII.
  * The result is wrapped in quotes only when forced or when an escape was needed. In standard mode
  * with no forcing, abc stays abc and a'b becomes "a\'b".
  */
 public static String quoteString( String theText, boolean theLiteFlag, boolean theForceQuotes ) {
  StringBuilder aBuilder = new StringBuilder();
  boolean aQuotesFlag = theForceQuotes;
  int aLength = theText.length();
  for ( int anIndex = 0; anIndex<aLength; ++anIndex ) {
    char aChar = theText.charAt(anIndex);
    // In standard mode the pipe is an ordinary character and is not escaped.
    if ( (aChar==DOUBLE_QUOTE) || (aChar==SINGLE_QUOTE) || (theLiteFlag) && (aChar==PIPE_QUOTE) ) {
      aQuotesFlag = true;
      aChar = '\\';
      aBuilder.append(aChar).append(theText.charAt(anIndex));
    } else {
      switch ( aChar ) {
        case '\b':
          aQuotesFlag = true;
          aBuilder.append("\\b");
          break;
        case '\t':
          aBuilder.append("\\t");
          aQuotesFlag = true;
          break;
        case '\n':
          aBuilder.append("\\n");
          aQuotesFlag = true;
          break;
        case '\f':
          aBuilder.append("\\f");
          aQuotesFlag = true;
          break;
        case '\r':
          aBuilder.append("\\r");
          aQuotesFlag = true;
          break;
        case '\\':
          aBuilder.append("\\\\");
          aQuotesFlag = true;
          break;
        default:
          if ( (aChar<' ') || (aChar>'~') ) {
            aQuotesFlag = true;
            if ( (theLiteFlag) && (aChar<256) ) {
              aBuilder.append("\\x").append(TextUtil.toHex(aChar,2));
            } 
            else {
              aBuilder.append("\\u").append(TextUtil.toHex(aChar,4));
            }
          } else {
            aBuilder.append(aChar);
          }
          break;
      }
    }
  }
  // Quotes are added after the loop because an escape found anywhere in the text turns them on.
  theText = aBuilder.toString();
  if ( aQuotesFlag ) {
    char aQuote = (theLiteFlag) ? PIPE_QUOTE : DOUBLE_QUOTE;
    theText = aQuote+theText+aQuote;
  }
  return theText;
 }
 
 // Rethrows any throwable without declaring it.
 private static <T extends Throwable> RuntimeException sneakyThrow( Throwable theThrown ) throws T {
  // At call sites T is inferred as RuntimeException, so checked exceptions pass without a throws
  // clause. The declared return type lets callers write throw sneakyThrow(ex), which satisfies
  // flow analysis.
  throw (T)theThrown;
 }
 
}
