/**
 * A Reed-Solomon decoder using log/exp tables. type selects the field: 5 and 17 use 256 elements,
 * anything else uses 64. The three length tables share one entry index.
 */
public final class ReedSolomonDecoder
{

  // Initial constants
  private final static int[]
  dataCodewords = { 3, 5, 8, 12, 18, 22, 30, 36, 44, 62, 86, 114, 144, 174, 102, 140, 92, 114, 144, 174, 136, 175, 163, 156, 5, 10, 16, 22, 32, 49 }, checkCodewords = { 5, 7, 10, 12, 14, 18, 20, 24, 28, 36, 42, 48, 56, 68, 42, 56, 36, 48, 56, 68, 56, 68, 62, 62, 7, 11, 14, 18, 24, 28 }, blockCounts = { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 4, 4, 4, 4, 6, 6, 8, 10, 1, 1, 1, 1, 1, 1 };
  // Exponent table
  private int[] expTable;
  // Logarithm table
  private int[] logTable;
  // Primitive polynomial F(x)
  private int primitivePoly;
  // End limit for Log positions
  private final int logLimit;
  private final int order;
  private final int fieldSize;
  private final int tableSize;
  private final int maxErrors;
  // Power of the generator's first root: QR's starts at alpha^0, the others at alpha^1
  private final int firstRoot;
  private int[] work, sums, matrix, magnitudes, locations;
  private int searchLimit;

  public ReedSolomonDecoder(int type)
  {
    // Assign decoder values
    if (type == 5)
    {
      // The buffers are sized by maxErrors, so checkCount >> 1 of any block decoded must not exceed it.
      primitivePoly = 301; logLimit = 254; order = 255; fieldSize = 256; maxErrors = 0x25;
    }
    else if (type == 17)
    {
      primitivePoly = 285; logLimit = 254; order = 255; fieldSize = 256; maxErrors = 0x25;
    }
    else
    {
      primitivePoly = 67; logLimit = 62; order = 63; fieldSize = 64; maxErrors = 4;
    }
    tableSize = fieldSize;
    firstRoot = (type == 17) ? 0 : 1;

    // Create logarithm tables
    int i, j, k;

    expTable = new int[order];
    logTable = new int[fieldSize];

    for(i = 0; i < fieldSize; i++)
    {
      logTable[i] = 0;
    }
    for(i = 0, k = 1; i < order; i++)
    {
      expTable[i] = k;
      logTable[k] = i;
      k <<= 1;
      // Once k passes order, its top bit is set and XOR with the polynomial clears it. For
      // example, with 285, k = 256 becomes 29. logTable[0] keeps 0 and is only safe because
      // callers test for zero first.
      if (k > order) k ^= primitivePoly;
    }

    // Allocate default decode processing arrays
    work = new int[tableSize];
    sums = new int[tableSize];
    matrix = new int[maxErrors * (maxErrors + 10)];
    magnitudes = new int[maxErrors];
    locations = new int[maxErrors];
  }


  public final int decode(int[] data, int size)
  {

    return decodeBlock(data, size);
  }

  private int multiply(int t, int i)
  {
    if (t == 0 || i == 0) return 0;
    // The log sum is at most 2 * logLimit, so one subtraction brings it into range; 200 + 100
    // becomes 45.
    int k = logTable[t] + logTable[i];

    if (k > logLimit) k -= order;
    return expTable[k];
  }

  private int divide(int t, int i)
  {
    // Division by zero returns 0 rather than throwing.
    if (i == 0) return 0;
    if (t == 0) return 0;
    int k = logTable[t] - logTable[i];

    if (k < 0) k += order;
    if (k > logLimit) k -= order;
    return expTable[k];
  }

  // Decodes the interleaved blocks of the given table entry; returns the total error count or -1
  private int decodeBlock(int[] data, int size)
  {
    // Blocks are interleaved: symbol n of block i sits at data[i + n * blocks]. The result is the
    // total symbols corrected, or -1. On -1, earlier blocks are already corrected in place.
    int
    checkCount = checkCodewords[size], blocks = blockCounts[size], len = dataCodewords[size],
    errors = 0, total = 0;

    for(int i = 0; i < blocks; i++)
    {
      // The decrement happens once, so blocks 8 and later are all one symbol shorter.
      if (i == 8) len--;
      searchLimit = len + checkCount;

      // Syndrome matrix
      computeSyndromes(data, searchLimit, checkCount >> 1, blocks, i);

      // Eliminate matrix rows
      int j;

      // The rank of the syndrome matrix gives the error count; with 0 the block stays untouched.
      // The locator coefficients are solved first, their roots give the positions, and a second
      // system yields the magnitudes.
      if ((errors = eliminate(checkCount >> 1)) > 0)
      { // Correct errors
        if (matrix[0] == 0) return -1;

        // Solve for Error Magnitudes
        solveMagnitudes(errors);

        // Find Error Locators
        if (findErrorLocators(errors) == 0) return -1;

        // Correct errors
        buildMatrix(errors);

        if (eliminate(errors) != errors) return -1;

        solveMagnitudes(errors);

        // Locations count back from the block end, and 0 stands for order. With searchLimit 26 and
        // location 3, block symbol 23 is fixed at data[i + 23 * blocks].
        for(j = 0; j < errors; j++)
          data[i + (searchLimit - (locations[j] == 0 ? order : locations[j])) * blocks] ^= magnitudes[j];
      }

      // Add up block errors
      total += errors;
    }

    return total;
  }

  // Decodes a single block of dataCount data and checkCount check symbols
  public final int decode(int[] data, int dataCount, int checkCount)
  {
    // Decodes one block of dataCount data and checkCount check symbols starting at data[0].
    // Returns its error count or -1.
    int blocks = 1, j, errors = 0;

    for(j = 0; j < blocks; j++)
    { // Next code block
      searchLimit = dataCount + checkCount;

      // Syndrome matrix
      computeSyndromes(data, searchLimit, checkCount >> 1, blocks, 0);

      // Eliminate matrix rows
      int k;

      if ((errors = eliminate(checkCount >> 1)) > 0)
      { // Correct errors
        if (matrix[0] == 0) return -1;

        // Solve for Error Magnitudes
        solveMagnitudes(errors);

        // Find Error Locators
        if (findErrorLocators(errors) == 0) return -1;

        // Correct errors
        buildMatrix(errors);

        if (eliminate(errors) != errors) return -1;

        // Re-solve for Error Magnitudes
        solveMagnitudes(errors);

        for(k = 0; k < errors; k++)
          data[(searchLimit - (locations[k] == 0 ? order : locations[k])) * blocks] ^= magnitudes[k];
      }
    }

    return errors;
  }

  // Formatted syndrome matrix
  private void computeSyndromes(int[] data, int iLimit, int eSums, int step, int idx)
  {
    // Zero symbols get the sentinel order, which is never a valid log. Each other symbol's log is
    // advanced by its distance from the end on every syndrome pass. Row k of the matrix then holds
    // sums[k .. k + eSums], with the last column as the right-hand side.
    int i, j, k, z;

    for(i = 0; i < iLimit; i++)
    { // Buffer data and convert to Log function
      z = 0;
      if ((k = data[idx + i * step]) == 0)
      {
        z = order;
      }
      else if ((z = (k = logTable[k]) + (iLimit - i) * firstRoot) > logLimit) z -= order;

      work[i] = z;
    }

    // Calculate syndromes
    for(j = 0; j < eSums * 2; j++)
    {
      for(sums[j] = k = 0; k < iLimit; k++)
      { // Calculate syndromes
        if (work[k] != order)
        {
          sums[j] ^= expTable[work[k]];
          // Calculate Log function
          if ((z = work[k] + (iLimit - k)) > logLimit) z -= order;
          work[k] = z;
        }
      }
    }

    // Formatted syndrome matrix
    for(k = i = 0; i < maxErrors * eSums; i += maxErrors, k++)
      for(j = 0; j <= eSums; j++)
        matrix[i + j] = sums[k + j];
  }

  // Eliminate rows
  private int eliminate(int rRows)
  {
    // This is Gaussian elimination over the field: i is the column and r the pivot row. A column
    // with no nonzero entry is skipped via r--, so the return value is the rank. Swaps include the
    // augmented column rRows.
    int i, j, k, r, c;

    for(i = r = 0; i < rRows; i++, r++)
    { // Switch rows if zero
      if (matrix [i + r * maxErrors] == 0)
      {
        for(j = r + 1; j < rRows; j++)
        {
          if (matrix[i + j * maxErrors] != 0)
          { // Switch
            for(k = i; k <= rRows; k++)
            {
              c = matrix[k + j * maxErrors];
              matrix[k + j * maxErrors] = matrix[k + r * maxErrors];
              matrix[k + r * maxErrors] = c;
            }
            break;
          }
        }
        // Cannot continue search for zero row
        if (j == rRows)
        {
          r--;
          continue;
        }
      }
      for(j = r + 1; j < rRows; j++)
      { // Eliminate row
        if (matrix[i + j * maxErrors] != 0)
        {
          c = this.divide(matrix[i + j * maxErrors], matrix[i + r * maxErrors]);
          matrix[i + j * maxErrors] = 0;
          for(k = i + 1; k <= rRows; k++)
            matrix[k + j * maxErrors] ^= this.multiply(c, matrix[k + r * maxErrors]);
        }
      }
    }
    return r;
  }

  private void solveMagnitudes(int rErrors)
  {
    int i, j, k;

    // Back substitution from the last row up, with column rErrors as the right-hand side.
    for(i = rErrors - 1; i >= 0; i--)
    {
      k = matrix[rErrors + i * maxErrors];
      // Sum
      for(j = rErrors - 1; j > i; j--)
        k ^= multiply(magnitudes[j], matrix[j + i * maxErrors]);
      magnitudes[i] = divide(k, matrix[i + i * maxErrors]);
    }
  }

  // Find Error Locators
  private int findErrorLocators(int rErrors)
  {
    int[] logs = new int[maxErrors];
    int i, j, k, eLoc = 0;

    // Load magnitude Logs; -1 marks a zero coefficient, which adds nothing
    for(i = 0; i < rErrors; i++)
    {
      logs[i] = magnitudes[rErrors - 1 - i] == 0 ? -1 : logTable[magnitudes[rErrors - 1 - i]];
    }
    // Sequential search
    for(i = 1; i <= searchLimit; i++)
    {
      // Each pass lowers coefficient j's log by j + 1, stepping the evaluation point. k starts at
      // 1 for the constant term, and a zero sum marks a root at position i. This returns 1 only
      // when all rErrors roots are found within searchLimit.
      for(k = 1, j = 0; j < rErrors; j++)
      { // Build exponent from maxErrors
        if (logs[j] < 0) continue;
        if ((logs[j] -= (j + 1)) < 0) logs[j] += order;
        k ^= expTable[logs[j]];
      }
      if (k == 0)
      { // Log[0] exception
        locations[eLoc] = (i < order ? i : 0); // Buffer root location
        eLoc++;
        if (eLoc >= rErrors) break;
      }
    }

    return eLoc >= rErrors ? 1 : 0;
  }

  private void buildMatrix(int rErrors)
  {
    int i, j;
    int[] m = new int[maxErrors], p = new int[maxErrors];

    for(i = 0; i < rErrors; i++) p[i] = (m[i] = locations[i]) * firstRoot;

    for(i = 0; i < rErrors; i++)
    {
      for(j = 0; j < rErrors; j++)
      { // Exponent
        // Row i holds each location raised to power i + firstRoot, plus syndrome i. With
        // firstRoot 1, location 5 gives exp[5], exp[10], exp[15] in rows 0 to 2.
        matrix[j + i * maxErrors] = expTable[p[j]];
        p[j] += m[j]; if (p[j] > logLimit) p[j] -= order;
      }
      // Syndrome
      matrix[j + i * maxErrors] = sums[i];
    }
  }
} // End of ReedSolomonDecoder
