/*
 * Finds every plausible QR code in one bit matrix by scanning rows for finder-pattern candidates
 * and then grouping them into triples. Every iSkip-th row is walked with a five-state run counter,
 * and each run sequence that could be a finder pattern is handed to a MultiFinderPatternFinder,
 * which collects candidate centers. With exactly three centers they form the only group. With
 * more, the centers are sorted by module size, and each triple whose sizes, side lengths and
 * right-angle geometry agree is kept. Each group then goes through the inherited
 * processFinderPatternInfo, and the groups that succeed become the returned results.
 */
package com.google.zxing.multi.qrcode.detector;

import com.google.zxing.DecodeHintType;
import com.google.zxing.NotFoundException;
import com.google.zxing.ReaderException;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.DetectorResult;
import com.google.zxing.qrcode.detector.Detector;
import com.google.zxing.qrcode.detector.FinderPattern;
import com.google.zxing.qrcode.detector.FinderPatternFinder;
import com.google.zxing.qrcode.detector.FinderPatternInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class MultiDetector
  extends Detector
{
  /**
   * Zero-length array returned when candidate groups were found but none could be turned into a
   * detector result.
   */
  public static final DetectorResult[] EMPTY_DETECTOR_RESULTS = new DetectorResult['\000'];
  
  public MultiDetector(BitMatrix image)
  {
    super(image);
  }
  
  /**
   * Hints are optional: a null map means no callback, the coarse row step and no pure-barcode
   * mode. Throws NotFoundException when fewer than three centers are found or when no triple
   * passes the geometry checks.
   */
  public DetectorResult[] detectMulti(Map<DecodeHintType, ?> hints)
    throws NotFoundException
  {
    BitMatrix image = getImage();
    ResultPointCallback resultPointCallback = hints == null ? null
      : (ResultPointCallback)hints.get(DecodeHintType.NEED_RESULT_POINT_CALLBACK);
    FinderPatternFinder finder = new MultiFinderPatternFinder(image, resultPointCallback);
    // Only the presence of these keys matters; their mapped values are never read.
    boolean tryHarder = (hints != null) && (hints.containsKey(DecodeHintType.TRY_HARDER));
    boolean pureBarcode = (hints != null) && (hints.containsKey(DecodeHintType.PURE_BARCODE));
    BitMatrix finderImage = finder.getImage();
    int maxI = finderImage.getHeight();
    int maxJ = finderImage.getWidth();
    // Rows to skip between scans, scaled to the image height unless trying harder
    int iSkip = (int)(maxI / 228.0F * 3.0F);
    // For example, a 456-row image gives 456 / 228 * 3 = 6, so every sixth row is scanned. A
    // 200-row image gives 2.63, which is truncated to 2 and then raised to the floor of 3.
    if ((iSkip < 3) || (tryHarder)) {
      iSkip = 3;
    }
    // Run lengths of the current black, white, black, white, black sequence along a row; even
    // states count dark pixels and odd states count light ones.
    int[] stateCount = new int[5];
    for (int i = iSkip - 1; i < maxI; i += iSkip)
    {
      stateCount[0] = 0;
      stateCount[1] = 0;
      stateCount[2] = 0;
      stateCount[3] = 0;
      stateCount[4] = 0;
      int currentState = 0;
      for (int j = 0; j < maxJ; j++)
      {
        // Pixels are read as get(j, i), so j is the column and i the row. A dark pixel after a
        // light run first moves into the next dark state and is then counted.
        if (finderImage.get(j, i))
        {
          if ((currentState & 0x1) == 1) {
            currentState += 1;
          }
          stateCount[currentState] += 1;
        }
        else if ((currentState & 0x1) == 0)
        {
          if (currentState == 4)
          {
            // j is passed as the end column of the sequence. A confirmed center clears all counts,
            // so the scan restarts after it.
            if ((FinderPatternFinder.foundPatternCross(stateCount)) && (finder.handlePossibleCenter(stateCount, i, j, pureBarcode)))
            {
              stateCount[0] = 0;
              stateCount[1] = 0;
              stateCount[2] = 0;
              stateCount[3] = 0;
              stateCount[4] = 0;
              currentState = 0;
            }
            else
            {
              // On rejection, the last black-white-black runs become the first three states and
              // the current light pixel starts state 3. A pattern beginning at the third run can
              // therefore still be found without rescanning.
              stateCount[0] = stateCount[2];
              stateCount[1] = stateCount[3];
              stateCount[2] = stateCount[4];
              stateCount[3] = 1;
              stateCount[4] = 0;
              currentState = 3;
            }
          }
          else
          {
            // A light pixel that ends runs 0 to 2 opens the next light state; in state 0 this also
            // counts the row's leading light pixels into state 1.
            currentState += 1;
            stateCount[currentState] += 1;
          }
        }
        else
        {
          stateCount[currentState] += 1;
        }
      }
      // Catches a sequence whose last dark run touches the right edge, where no light pixel
      // follows to trigger the check; maxJ is passed as the end column.
      if (FinderPatternFinder.foundPatternCross(stateCount)) {
        finder.handlePossibleCenter(stateCount, i, maxJ, pureBarcode);
      }
    }
    List<FinderPattern> possibleCenters = finder.getPossibleCenters();
    int size = possibleCenters.size();
    if (size < 3) {
      throw NotFoundException.getNotFoundInstance();
    }
    FinderPattern[][] patternGroups;
    if (size == 3)
    {
      // With exactly three centers no geometry check is made; they form the single group.
      patternGroups = new FinderPattern[][] { { possibleCenters.get(0), possibleCenters.get(1), possibleCenters.get(2) } };
    }
    else
    {
      // Sorting by module size lets the nested loops stop early: each break assumes that later
      // entries in the list differ at least as much as the one that failed.
      Collections.sort(possibleCenters, new MultiFinderPatternFinder.ModuleSizeComparator());
      List<FinderPattern[]> combinations = new ArrayList<>();
      for (int i1 = 0; i1 < size - 2; i1++)
      {
        FinderPattern p1 = possibleCenters.get(i1);
        if (p1 != null) {
          for (int i2 = i1 + 1; i2 < size - 1; i2++)
          {
            FinderPattern p2 = possibleCenters.get(i2);
            if (p2 != null)
            {
              float vModSize12 = (p1.getEstimatedModuleSize() - p2.getEstimatedModuleSize()) / Math.min(p1.getEstimatedModuleSize(), p2.getEstimatedModuleSize());
              // A pair is rejected only when the absolute gap exceeds 0.5 and the relative gap is
              // also at least 5 percent. Sizes 10 and 9.4 differ by 0.6, or 6.4 percent, so the
              // loop breaks; 10 and 9.6 differ by only 0.4 and pass.
              if ((Math.abs(p1.getEstimatedModuleSize() - p2.getEstimatedModuleSize()) > 0.5F) && (vModSize12 >= 0.05F)) {
                break;
              }
              for (int i3 = i2 + 1; i3 < size; i3++)
              {
                FinderPattern p3 = possibleCenters.get(i3);
                if (p3 != null)
                {
                  float vModSize23 = (p2.getEstimatedModuleSize() - p3.getEstimatedModuleSize()) / Math.min(p2.getEstimatedModuleSize(), p3.getEstimatedModuleSize());
                  if ((Math.abs(p2.getEstimatedModuleSize() - p3.getEstimatedModuleSize()) > 0.5F) && (vModSize23 >= 0.05F)) {
                    break;
                  }
                  FinderPattern[] test = { p1, p2, p3 };
                  // Orders the triple so that FinderPatternInfo can name the corners; dA and dB
                  // are the two sides meeting at top-left, and dC is the diagonal.
                  ResultPoint.orderBestPatterns(test);
                  FinderPatternInfo info = new FinderPatternInfo(test);
                  float dA = ResultPoint.distance(info.getTopLeft(), info.getBottomLeft());
                  float dC = ResultPoint.distance(info.getTopRight(), info.getBottomLeft());
                  float dB = ResultPoint.distance(info.getTopLeft(), info.getTopRight());
                  // Estimates the side length in modules from the mean of the two sides. For
                  // example, sides of 210 and 210 with module size 10 give 420 / 20 = 21 modules.
                  float estimatedModuleCount = (dA + dB) / (p1.getEstimatedModuleSize() * 2.0F);
                  // Keeps triples whose module count lies between 9 and 180 and whose two sides
                  // differ by less than 10 percent of the shorter one.
                  if ((!(estimatedModuleCount > 180.0F)) && (!(estimatedModuleCount < 9.0F)) && (!(Math.abs((dA - dB) / Math.min(dA, dB)) >= 0.1F)))
                  {
                    // The diagonal should match the hypotenuse of the two sides
                    float dCpy = (float)Math.sqrt(dB * dB + dA * dA);
                    // With sides of 210 and 210, the expected diagonal is about 297, and dC must
                    // lie within 10 percent of it.
                    if (!(Math.abs((dC - dCpy) / Math.min(dC, dCpy)) >= 0.1F)) {
                      combinations.add(test);
                    }
                  }
                }
              }
            }
          }
        }
      }
      if (combinations.isEmpty()) {
        throw NotFoundException.getNotFoundInstance();
      }
      patternGroups = combinations.toArray(new FinderPattern[combinations.size()][]);
    }
    List<FinderPatternInfo> infoList = new ArrayList<>();
    int groupCount = patternGroups.length;
    // Every group is ordered here, including the unsorted single group built when exactly three
    // centers were found.
    for (int i = 0; i < groupCount; i++)
    {
      FinderPattern[] pattern = patternGroups[i];
      ResultPoint.orderBestPatterns(pattern);
      infoList.add(new FinderPatternInfo(pattern));
    }
    FinderPatternInfo[] infos;
    if (infoList.isEmpty()) {
      infos = MultiFinderPatternFinder.EMPTY_RESULT_ARRAY;
    } else {
      infos = infoList.toArray(new FinderPatternInfo[infoList.size()]);
    }
    if (infos.length == 0) {
      throw NotFoundException.getNotFoundInstance();
    }
    List<DetectorResult> results = new ArrayList<>();
    int infoCount = infos.length;
    for (int i = 0; i < infoCount; i++)
    {
      FinderPatternInfo info = infos[i];
      // A group that fails processing is skipped, so the remaining groups can still produce
      // results.
      try
      {
        results.add(processFinderPatternInfo(info));
      }
      catch (ReaderException ignored) {}
    }
    if (results.isEmpty()) {
      return EMPTY_DETECTOR_RESULTS;
    }
    return results.toArray(new DetectorResult[results.size()]);
  }
}
