package drawing.path;

public class CoordinateConverter
{
    // Datum transformation state
    private double transformMode = 0;
    private double datumScale = 0;
    private double rotationZ = 0;
    private double rotationY = 0;
    private double rotationX = 0;
    private double offsetZ = 0;
    private double offsetY = 0;
    private double offsetX = 0;
    /**
     * Depending on the last call, easting and northing hold either longitude/latitude in degrees
     * or projected grid values.
     */
    public double easting;
    public double northing;
    /**
     * Regions and offsets are index-aligned, so entry i of an offset table belongs to region i. A
     * region spans originX..originX+width and originY..originY+height, with both edges inclusive.
     */
    private final GridRegion[] forwardRegions = new GridRegion[6];
    private final GridRegion[] inverseRegions = new GridRegion[6];
    private double[][] forwardOffsets = new double[6][2];
    /**
     * Each inverse offset is the negated forward offset for the same index.
     */
    private double[][] inverseOffsets = new double[6][2];

    public CoordinateConverter(double x, double y)
    {
        this.easting = x;
        this.northing = y;

        // Initialize forward regions
        forwardRegions[0] = new GridRegion(112500, -50000, 33500, 53000);
        forwardRegions[1] = new GridRegion(146000, -50000, 54000, 58600);
        forwardRegions[2] = new GridRegion(130000, 44000, 15000, 14000);
        forwardRegions[3] = new GridRegion(532500, 437500, 25000, 25000);
        forwardRegions[4] = new GridRegion(625000, 412500, 25000, 25000);
        forwardRegions[5] = new GridRegion(-12500, 462500, 17500, 50000);

        // Initialize inverse regions: each forward region moved by its forward offset, where the
        // corrected points of that region land
        inverseRegions[0] = new GridRegion(112500, 0, 33500, 53000);
        inverseRegions[1] = new GridRegion(146000, 0, 54000, 58600);
        inverseRegions[2] = new GridRegion(130000, 54000, 15000, 14000);
        inverseRegions[3] = new GridRegion(462122, 437364, 25000, 25000);
        inverseRegions[4] = new GridRegion(480262, 410339, 25000, 25000);
        inverseRegions[5] = new GridRegion(11010, 462389, 17500, 50000);

        // Initialize forward offsets
        forwardOffsets[0] = new double[]{0, 50000};
        forwardOffsets[1] = new double[]{0, 50000};
        forwardOffsets[2] = new double[]{0, 10000};
        forwardOffsets[3] = new double[]{-70378, -136};
        forwardOffsets[4] = new double[]{-144738, -2161};
        forwardOffsets[5] = new double[]{23510, -111};

        // Initialize inverse offsets
        inverseOffsets[0] = new double[]{0, -50000};
        inverseOffsets[1] = new double[]{0, -50000};
        inverseOffsets[2] = new double[]{0, -10000};
        inverseOffsets[3] = new double[]{70378, 136};
        inverseOffsets[4] = new double[]{144738, 2161};
        inverseOffsets[5] = new double[]{-23510, 111};
    }

    private void setHelmertParams(double dx, double dy, double dz, double rx, double ry, double rz, double scale, double mode)
    {
        // atan(1)/45 is pi/180, so this "pi" is the degree-to-radian factor and dividing by it
        // converts radians back to degrees.
        double pi = Math.atan(1) / 45;
        offsetX = dx;
        offsetY = dy;
        offsetZ = dz;
        // Rotations arrive in arc seconds; /3600 gives degrees, then the factor gives radians.
        rotationX = rx / 3600 * pi;
        rotationY = ry / 3600 * pi;
        rotationZ = rz / 3600 * pi;
        // Scale arrives in parts per million, so -6.43 becomes -6.43e-6.
        datumScale = 0.000001 * scale;
        // Only the value 1 selects the Molodensky pair; any other value selects the Helmert pair.
        transformMode = mode;
    }

    // Applies grid corrections based on region lookup
    private void applyGridCorrection(boolean forward)
    {
        // Forward adds the offset of the first region containing the point and scales by 2.5.
        // Inverse scales down first and then looks the region up at the scaled-down position.
        double newX = 0;
        double newY = 0;

        if (forward)
        {
            // Forward correction
            double tempX = 0;
            double tempY = 0;

            // Regions are tested in array order and the first match wins. At easting 146000,
            // northing 0, both region 0 and region 1 contain the point, and region 0's offset is
            // used. A point outside every region gets no offset.
            for (int i = 0; i < forwardRegions.length; i++)
            {
                if ((easting - forwardRegions[i].originX) >= 0 &&
                        (easting - forwardRegions[i].originX) <= forwardRegions[i].width &&
                        (northing - forwardRegions[i].originY) >= 0 &&
                        (northing - forwardRegions[i].originY) <= forwardRegions[i].height)
                {
                    tempX += forwardOffsets[i][0];
                    tempY += forwardOffsets[i][1];
                    break;
                }
            }

            // The (int) cast truncates toward zero, so adding 0.5 rounds half up only for
            // non-negative sums. For example, easting 120000, northing 0 lies in region 0 and
            // gives newX 300000 and newY (0+50000)*2.5 = 125000.
            newX = (int) ((easting + tempX) * 2.5 + 0.5);
            newY = (int) ((northing + tempY) * 2.5 + 0.5);
        }
        else
        {
            // Inverse correction
            newX = easting / 2.5;
            newY = northing / 2.5;

            // This lookup tests the already divided coordinates against the inverse regions, which
            // are the forward regions moved by their offsets.
            for (int i = 0; i < inverseRegions.length; i++)
            {
                if ((newX - inverseRegions[i].originX) >= 0 &&
                        (newX - inverseRegions[i].originX) <= inverseRegions[i].width &&
                        (newY - inverseRegions[i].originY) >= 0 &&
                        (newY - inverseRegions[i].originY) <= inverseRegions[i].height)
                {
                    newX += inverseOffsets[i][0];
                    newY += inverseOffsets[i][1];
                    break;
                }
            }
        }

        // Update current position (mutates state here)
        easting = newX;
        northing = newY;
    }

    /**
     * Converts Cartesian coordinates to geodetic coordinates
     * @param X Cartesian X coordinate
     * @param Y Cartesian Y coordinate
     * @param Z Cartesian Z coordinate
     * @param a Semi-major axis of the ellipsoid
     * @param f Flattening parameter
     * @return Array containing latitude and longitude in degrees
     */
    private double[] cartesianToGeodetic(double X, double Y, double Z, double a, double f)
    {
        // A value above 1 is taken as inverse flattening, so both 298.257223563 and
        // 0.0033528106647474805 describe the same ellipsoid.
        if (f > 1)
        {
            f = 1 / f;
        }

        double pi = Math.atan(1) / 45;
        double F = 1 / f;
        double b = a * (F - 1) / F;
        double e2 = (Math.pow(a, 2) - Math.pow(b, 2)) / Math.pow(a, 2);
        // atan(Y/X) only covers -90..90 degrees; the X<0 and negative-result adjustments below
        // widen it to the range 0 up to 360. When X and Y are both 0, the division gives NaN.
        double longitude = Math.atan(Y / X);
        double p = Math.sqrt(X * X + Y * Y);
        double N = a;
        double h = 0;
        // Iteration starts from N=a and h=0, which is the first guess for the latitude formula.
        double count = 0;
        double latitude = 0;
        double prevLat = 0;

        // Iterative solution for latitude
        while (true)
        {
            count++;
            prevLat = latitude;
            latitude = Math.atan((Z / Math.sqrt(Math.pow((Math.pow(b, 2) / Math.pow(a, 2) * N + h), 2) - Math.pow(Z, 2))));

            // The tolerance is below double precision for any latitude not near zero. In practice
            // the loop ends when a value repeats exactly or the count cap is reached.
            if (Math.abs(latitude - prevLat) < 0.000000000000000001)
            {
                break;
            }

            // N and h are refreshed only after the convergence test, so the returned latitude is
            // the one computed from the previous N and h.
            N = a / Math.sqrt(1 - Math.pow(Math.sin(latitude), 2) * e2);
            h = p / Math.cos(latitude) - N;

            // This caps the loop at 31 latitude evaluations.
            if (count > 30)
            {
                break;
            }
        }

        double[] result = new double[2];
        // The result is [latitude, longitude] in degrees. The height h is computed but not
        // returned.
        result[0] = latitude / pi;
        result[1] = longitude / pi;

        // Adjust longitude for negative X
        if (X < 0)
        {
            result[1] = result[1] + 180;
        }

        // Normalize longitude to [0, 360] range
        if (result[1] < 0)
        {
            result[1] = result[1] + 360;
        }

        return result;
    }

    /**
     * Converts geodetic coordinates to Cartesian coordinates
     * @param lat Latitude in degrees
     * @param lon Longitude in degrees
     * @param h Height above ellipsoid
     * @param a Semi-major axis of the ellipsoid
     * @param f Flattening parameter
     * @return Array containing X, Y, Z coordinates in meters
     */
    private double[] geodeticToCartesian(double lat, double lon, double h, double a, double f)
    {
        double[] result = new double[3];

        if (f > 1)
        {
            f = 1 / f;
        }

        double pi = Math.atan(1) / 45;
        double phi = lat * pi;
        double lambda = lon * pi;
        double invF = 1 / f;
        double b = a * (invF - 1) / invF;
        double e2 = (Math.pow(a, 2) - Math.pow(b, 2)) / Math.pow(a, 2);
        // N is the prime vertical radius of curvature. The Z term below uses N*b^2/a^2, which
        // equals N*(1-e2).
        double N = a / Math.sqrt(1 - e2 * Math.pow(Math.sin(phi), 2));

        result[0] = (N + h) * Math.cos(phi) * Math.cos(lambda);
        result[1] = (N + h) * Math.cos(phi) * Math.sin(lambda);
        result[2] = (N * Math.pow(b, 2) / Math.pow(a, 2) + h) * Math.sin(phi);

        return result;
    }

    /**
     * Performs forward map projection from geographic coordinates
     * Mutates easting/northing in place
     * @param a Semi-major axis of the ellipsoid
     * @param f Flattening parameter
     * @param n False northing
     * @param e False easting
     * @param f0 Scale factor
     * @param l0 Longitude of origin
     * @param m0 Latitude of origin
     */
    private void forwardProjection(double a, double f, double n, double e, double f0, double l0, double m0)
    {
        // Use current easting/northing as input (lon/lat)
        double tempNorthing = northing;
        // The point to project is read from the fields as northing = latitude and easting =
        // longitude in degrees. The l0 and m0 arguments are the projection origin, not the point.
        double tempEasting = easting;

        if (f > 1)
        {
            f = 1 / f;
        }

        double pi = Math.atan(1) / 45;
        double phi = tempNorthing * pi;
        double lambda = tempEasting * pi;
        double l0Rad = l0 * pi;
        double m0Rad = m0 * pi;
        double invF = 1 / f;
        double b = a * (invF - 1) / invF;
        double e2 = (Math.pow(a, 2) - Math.pow(b, 2)) / Math.pow(a, 2);
        double ePrime2 = (Math.pow(a, 2) - Math.pow(b, 2)) / Math.pow(b, 2);
        // et is (a-b)/(a+b). arc0..arc8 are the series coefficients of the meridian arc length in
        // powers of et.
        double et = (a - b) / (b + a);

        // Coefficients for meridional arc
        double arc0 = a * (1 - et + 5 * (Math.pow(et, 2) - Math.pow(et, 3)) / 4 + 81 * (Math.pow(et, 4) - Math.pow(et, 5)) / 64);
        double arc2 = 3 * a * (et - Math.pow(et, 2) + 7 * (Math.pow(et, 3) - Math.pow(et, 4)) / 8 + 55 * Math.pow(et, 5) / 64) / 2;
        double arc4 = 15 * a * (Math.pow(et, 2) - Math.pow(et, 3) + 3 * (Math.pow(et, 4) - Math.pow(et, 5)) / 4) / 16;
        double arc6 = 35 * a * (Math.pow(et, 3) - Math.pow(et, 4) + 11 * Math.pow(et, 5) / 16) / 48;
        double arc8 = 315 * a * (Math.pow(et, 4) - Math.pow(et, 5)) / 512;

        // Calculate arc at m0
        double m0ArcLength = f0 * (arc0 * m0Rad - arc2 * Math.sin(2 * m0Rad) + arc4 * Math.sin(4 * m0Rad) - arc6 * Math.sin(6 * m0Rad) + arc8 * Math.sin(8 * m0Rad));

        // Trigonometric values
        double sinPhi = Math.sin(phi);
        // Subtracting m0ArcLength makes the northing relative to the latitude of origin before the
        // false northing n is added.
        double cosPhi = Math.cos(phi);
        double tanPhi = sinPhi / cosPhi;
        double etaSquared = ePrime2 * Math.pow(cosPhi, 2);
        double N = a / Math.sqrt(1 - e2 * Math.pow(Math.sin(phi), 2));

        // Calculate arc length for latitude
        double arcLength = f0 * (arc0 * phi - arc2 * Math.sin(2 * phi) + arc4 * Math.sin(4 * phi) - arc6 * Math.sin(6 * phi) + arc8 * Math.sin(8 * phi));

        // Coefficients for northing calculation
        double coeff2 = f0 * cosPhi * sinPhi * N / 2;
        double coeff4 = f0 * Math.pow(cosPhi, 3) * sinPhi * N * (5 - Math.pow(tanPhi, 2) + 9 * etaSquared + 4 * Math.pow(etaSquared, 2)) / 24;
        double coeff6 = f0 * Math.pow(cosPhi, 5) * sinPhi * N * (61 - 58 * Math.pow(tanPhi, 2) + Math.pow(tanPhi, 4) + 270 * etaSquared - 330 * Math.pow(tanPhi, 2) * etaSquared +
                445 * Math.pow(etaSquared, 2) + 324 * Math.pow(etaSquared, 3) - 680 * Math.pow(tanPhi, 2) * Math.pow(etaSquared, 2) + 88 * Math.pow(etaSquared, 4) -
                600 * Math.pow(tanPhi, 2) * Math.pow(etaSquared, 3) - 192 * Math.pow(tanPhi, 2) * Math.pow(etaSquared, 4)) / 720;
        double coeff8 = f0 * Math.pow(cosPhi, 7) * sinPhi * N * (1385 - 3111 * Math.pow(tanPhi, 2) + 543 * Math.pow(tanPhi, 4) - Math.pow(tanPhi, 6)) / 40320;

        // Calculate northing
        tempNorthing = arcLength + Math.pow(lambda - l0Rad, 2) * coeff2 + Math.pow(lambda - l0Rad, 4) * coeff4 +
                Math.pow(lambda - l0Rad, 6) * coeff6 + Math.pow(lambda - l0Rad, 8) * coeff8 - m0ArcLength + n;

        // Coefficients for easting calculation
        double coeff1 = f0 * N * cosPhi;
        double coeff3 = f0 * Math.pow(cosPhi, 3) * N * (1 - Math.pow(tanPhi, 2) + etaSquared) / 6;
        double coeff5 = f0 * Math.pow(cosPhi, 5) * N * (5 - 18 * Math.pow(tanPhi, 2) + Math.pow(tanPhi, 4) + 14 * etaSquared - 58 * Math.pow(tanPhi, 2) * etaSquared
                + 13 * Math.pow(etaSquared, 2) + 4 * Math.pow(etaSquared, 3) - 64 * Math.pow(tanPhi, 2) * Math.pow(etaSquared, 2) - 24 * Math.pow(tanPhi, 2) * Math.pow(etaSquared, 3)) / 120;
        double coeff7 = f0 * Math.pow(cosPhi, 7) * N * (61 - 479 * Math.pow(tanPhi, 2) + 179 * Math.pow(tanPhi, 4) - Math.pow(tanPhi, 6)) / 5040;

        // Calculate easting
        tempEasting = e + coeff1 * (lambda - l0Rad) + coeff3 * Math.pow(lambda - l0Rad, 3) +
                coeff5 * Math.pow(lambda - l0Rad, 5) + coeff7 * Math.pow(lambda - l0Rad, 7);

        // Update fields
        this.northing = tempNorthing;
        // Both outputs were computed from phi and lambda captured at entry, so the order of these
        // two writes does not matter.
        this.easting = tempEasting;
    }

    /**
     * Applies 3-parameter or 7-parameter datum transformation
     * Uses inverse Helmert or inverse Molodensky based on transformMode
     * Returns result array: [lat, lon] (does not mutate state)
     * @param lat Latitude in degrees
     * @param lon Longitude in degrees
     * @param h Height above ellipsoid
     * @param a Semi-major axis of the source ellipsoid
     * @param f Flattening of the source ellipsoid
     * @return Array containing transformed [latitude, longitude]
     */
    private double[] transformDatum(double lat, double lon, double h, double a, double f)
    {
        // The input is geodetic on the source ellipsoid (a, f); the output is [lat, lon] in
        // degrees on WGS84, with longitude in the range 0 up to 360.
        double[] cartesian = geodeticToCartesian(lat, lon, h, a, f);
        double[] transformed;

        if (transformMode == 1)
        {
            transformed = inverseMolodensky(cartesian[0], cartesian[1], cartesian[2]);
        }
        else
        {
            transformed = inverseHelmert(cartesian[0], cartesian[1], cartesian[2]);
        }

        // Convert back to WGS84 geodetic coordinates: [lat, lon]
        return cartesianToWgs84(transformed[0], transformed[1], transformed[2]);
    }

    /**
     * Applies inverse 7-parameter (Helmert) transformation
     * @param X Cartesian X coordinate
     * @param Y Cartesian Y coordinate
     * @param Z Cartesian Z coordinate
     * @return Transformed Cartesian coordinates
     */
    private double[] inverseHelmert(double X, double Y, double Z)
    {
        double deltaX = X - offsetX;
        double deltaY = Y - offsetY;
        double deltaZ = Z - offsetZ;

        double[] result = new double[3];
        // This is the transpose of the rotation used in helmert, applied after removing the
        // translation and divided by 1+scale. It inverts helmert only to first order in the small
        // rotation angles.
        result[0] = 1 / (datumScale + 1) * (deltaX - rotationZ * deltaY + rotationY * deltaZ);
        result[1] = 1 / (datumScale + 1) * (rotationZ * deltaX + deltaY - rotationX * deltaZ);
        result[2] = 1 / (datumScale + 1) * (rotationY * (-1) * deltaX + rotationX * deltaY + deltaZ);

        return result;
    }

    /**
     * Applies inverse 7-parameter (Molodensky) transformation
     * @param X Cartesian X coordinate
     * @param Y Cartesian Y coordinate
     * @param Z Cartesian Z coordinate
     * @return Transformed Cartesian coordinates
     */
    private double[] inverseMolodensky(double X, double Y, double Z)
    {
        double[] result = new double[3];

        double scaledX = (X - offsetX) * (datumScale + 1);
        double scaledY = (Y - offsetY) * (datumScale + 1);
        double scaledZ = (Z - offsetZ) * (datumScale + 1);

        result[0] = 1 / (datumScale + 1) * (scaledX - rotationZ * scaledY + rotationY * scaledZ);
        result[1] = 1 / (datumScale + 1) * (rotationZ * scaledX + scaledY - rotationX * scaledZ);
        result[2] = 1 / (datumScale + 1) * (rotationY * (-1) * scaledX + rotationX * scaledY + scaledZ);

        return result;
    }

    /**
     * Performs inverse map projection to geographic coordinates
     * Mutates easting/northing in place
     * @param a Semi-major axis of the ellipsoid
     * @param f Flattening parameter
     * @param n False northing
     * @param e False easting
     * @param f0 Scale factor
     * @param l0 Longitude of origin
     * @param m0 Latitude of origin
     */
    private void inverseProjection(double a, double f, double n, double e, double f0, double l0, double m0)
    {
        // Use current easting/northing as input (projected coords)
        double currentNorthing = northing;
        // The inputs are projected values in the fields. The outputs are written back as latitude
        // into northing and longitude into easting, in degrees, with longitude not normalized.
        double currentEasting = easting;

        if (f > 1)
        {
            f = 1 / f;
        }

        double phi;
        double lambda;

        double pi = Math.atan(1) / 45;
        double l0Rad = l0 * pi;
        double m0Rad = m0 * pi;
        double invF = 1 / f;
        double b = a * (invF - 1) / invF;
        double e2 = (Math.pow(a, 2) - Math.pow(b, 2)) / Math.pow(a, 2);
        double ePrime2 = (Math.pow(a, 2) - Math.pow(b, 2)) / Math.pow(b, 2);
        double et = (a - b) / (b + a);

        // Coefficients for meridional arc
        double arc0 = a * (1 - et + 5 * (Math.pow(et, 2) - Math.pow(et, 3)) / 4 + 81 * (Math.pow(et, 4) - Math.pow(et, 5)) / 64);
        double arc2 = 3 * a * (et - Math.pow(et, 2) + 7 * (Math.pow(et, 3) - Math.pow(et, 4)) / 8 + 55 * Math.pow(et, 5) / 64) / 2;
        double arc4 = 15 * a * (Math.pow(et, 2) - Math.pow(et, 3) + 3 * (Math.pow(et, 4) - Math.pow(et, 5)) / 4) / 16;
        double arc6 = 35 * a * (Math.pow(et, 3) - Math.pow(et, 4) + 11 * Math.pow(et, 5) / 16) / 48;
        double arc8 = 315 * a * (Math.pow(et, 4) - Math.pow(et, 5)) / 512;

        // Calculate initial latitude
        double v0 = ((currentNorthing + f0 * (arc0 * m0Rad - arc2 * Math.sin(2 * m0Rad) + arc4 * Math.sin(4 * m0Rad) - arc6 * Math.sin(6 * m0Rad) + arc8 * Math.sin(8 * m0Rad)) - n) / f0);
        // v0 is the meridian arc of the footpoint latitude, found by removing the false northing
        // and scale and adding back the origin's arc.
        double v1 = (1 - e2) * a;
        // sin(0) makes this the equatorial meridian radius a(1-e2), so the first guess is
        // v0/(a(1-e2)).
        double phiApprox = v0 / (v1 / Math.pow(Math.sqrt(1 - e2 * Math.pow(Math.sin(0), 2)), 3));

        // Iterative solution for latitude
        for (double iter = 1; iter <= 5; iter++)
        {
            // A fixed five Newton steps are taken with no convergence test.
            phiApprox = phiApprox + (v0 - (arc0 * phiApprox - arc2 * Math.sin(2 * phiApprox) + arc4 * Math.sin(4 * phiApprox) - arc6 * Math.sin(6 * phiApprox) + arc8 * Math.sin(8 * phiApprox))) /
                    (v1 / Math.pow(Math.sqrt(1 - e2 * Math.pow(Math.sin(phiApprox), 2)), 3));
        }

        // Calculate final coordinates
        double phi1 = (1 - e2) * a / Math.pow(Math.sqrt(1 - e2 * Math.pow(Math.sin(phiApprox), 2)), 3);
        // phi1 holds the meridian radius of curvature at the footpoint (a length, not an angle),
        // and N1 is the prime vertical radius there.
        double N1 = a / Math.sqrt(1 - e2 * Math.pow(Math.sin(phiApprox), 2));
        double sinPhi1 = Math.sin(phiApprox);
        double cosPhi1 = Math.cos(phiApprox);
        double tanPhi1 = sinPhi1 / cosPhi1;
        double eta1Squared = ePrime2 * Math.pow(cosPhi1, 2);

        // Calculate coefficients
        double coeff2 = tanPhi1 / (phi1 * 2 * N1 * Math.pow(f0, 2));
        double coeff4 = tanPhi1 * (5 + 3 * Math.pow(tanPhi1, 2) + eta1Squared - 9 * eta1Squared * Math.pow(tanPhi1, 2) - 4 * Math.pow(eta1Squared, 2)) / (phi1 * 24 * Math.pow(N1, 3) * Math.pow(f0, 4));
        double coeff6 = tanPhi1 * (61 + 90 * Math.pow(tanPhi1, 2) + 45 * Math.pow(tanPhi1, 4) + 46 * eta1Squared - 252 * Math.pow(tanPhi1, 2) * eta1Squared - 3 * Math.pow(eta1Squared, 2)
                + 100 * Math.pow(eta1Squared, 3) - 66 * Math.pow(tanPhi1, 2) * Math.pow(eta1Squared, 2) - 90 * Math.pow(tanPhi1, 4) * eta1Squared + 88 * Math.pow(eta1Squared, 4)
                + 225 * Math.pow(tanPhi1, 4) * Math.pow(eta1Squared, 2) + 84 * Math.pow(tanPhi1, 2) * Math.pow(eta1Squared, 3) - 192 * Math.pow(tanPhi1, 2) * Math.pow(eta1Squared, 4)) / (phi1 * 720 * Math.pow(N1, 5) * Math.pow(f0, 6));
        double coeff8 = tanPhi1 * (1385 + 3633 * Math.pow(tanPhi1, 2) + 4095 * Math.pow(tanPhi1, 4) + 1575 * Math.pow(tanPhi1, 6)) / (phi1 * 40320 * Math.pow(N1, 7) * Math.pow(f0, 8));

        // The latitude series is in powers of the distance from the false easting, with
        // alternating signs.
        phi = phiApprox - Math.pow(currentEasting - e, 2) * coeff2 + Math.pow(currentEasting - e, 4) * coeff4 - Math.pow(currentEasting - e, 6) * coeff6 + Math.pow(currentEasting - e, 8) * coeff8;

        // Coefficients for longitude
        double coeff3 = (1 + 2 * Math.pow(tanPhi1, 2) + eta1Squared) / (6 * Math.pow(N1, 3) * cosPhi1 * Math.pow(f0, 3));
        double coeff5 = (5 + 6 * eta1Squared + 28 * Math.pow(tanPhi1, 2) - 3 * Math.pow(eta1Squared, 2) + 8 * Math.pow(tanPhi1, 2) * eta1Squared + 24 * Math.pow(tanPhi1, 4) - 4 * Math.pow(eta1Squared, 3)
                + 4 * Math.pow(tanPhi1, 2) * Math.pow(eta1Squared, 2) + 24 * Math.pow(tanPhi1, 2) * Math.pow(eta1Squared, 3)) / (120 * Math.pow(N1, 5) * cosPhi1 * Math.pow(f0, 5));
        double coeff7 = (61 + 662 * Math.pow(tanPhi1, 2) + 1320 * Math.pow(tanPhi1, 4) + 720 * Math.pow(tanPhi1, 6)) / (5040 * Math.pow(N1, 7) * cosPhi1 * Math.pow(f0, 7));

        lambda = l0Rad + ((currentEasting - e) * (1 / (N1 * cosPhi1 * f0)) - Math.pow(currentEasting - e, 3) * coeff3 + Math.pow(currentEasting - e, 5) * coeff5 - Math.pow(currentEasting - e, 7) * coeff7);

        // Convert to degrees
        double longitudeDeg = lambda / pi;
        double latitudeDeg = phi / pi;

        // Update fields: latitude in northing, longitude in easting
        this.northing = latitudeDeg;
        this.easting = longitudeDeg;
    }

    /**
     * Applies 3-parameter or 7-parameter datum transformation using Helmert
     * @param X Cartesian X coordinate
     * @param Y Cartesian Y coordinate
     * @param Z Cartesian Z coordinate
     * @return Transformed Cartesian coordinates
     */
    private double[] helmert(double X, double Y, double Z)
    {
        double[] result = new double[3];
        // The scale multiplies the whole rotated vector, including the identity part.
        result[0] = (1 + datumScale) * (X + rotationZ * Y - rotationY * Z) + offsetX;
        result[1] = (1 + datumScale) * (rotationZ * (-1) * X + Y + rotationX * Z) + offsetY;
        result[2] = (1 + datumScale) * (rotationY * X - rotationX * Y + Z) + offsetZ;
        return result;
    }

    /**
     * Applies 3-parameter or 7-parameter datum transformation using Molodensky
     * @param X Cartesian X coordinate
     * @param Y Cartesian Y coordinate
     * @param Z Cartesian Z coordinate
     * @return Transformed Cartesian coordinates
     */
    private double[] molodensky(double X, double Y, double Z)
    {
        double[] result = new double[3];
        // Unlike helmert, the unrotated X, Y, Z are not scaled here; only the rotation terms are
        // multiplied by 1+scale.
        result[0] = X + (1 + datumScale) * (rotationZ * Y - rotationY * Z) + offsetX;
        result[1] = Y + (1 + datumScale) * (rotationZ * (-1) * X + rotationX * Z) + offsetY;
        result[2] = Z + (1 + datumScale) * (rotationY * X - rotationX * Y) + offsetZ;
        return result;
    }

    /**
     * Converts Cartesian coordinates to WGS84 geodetic coordinates
     */
    private double[] cartesianToWgs84(double X, double Y, double Z)
    {
        // WGS84 ellipsoid parameters
        double a = 6.378137E06;
        double f = 0.0033528106647474805;
        return cartesianToGeodetic(X, Y, Z, a, f);
    }

    /**
     * Converts geodetic coordinates to Cartesian coordinates using WGS84
     */
    private double[] geodeticToWgs84Cartesian(double lat, double lon, double h)
    {
        return geodeticToCartesian(lat, lon, h, 6.378137E06, 0.0033528106647474805);
    }

    public void projectLatLon(double lon, double lat) {
        forwardProjection(6.378137E06, 0.0033528106647474805, 500000.0, 200000.0, 1.0, lon, lat);
    }

    /**
     * Uses the WGS84 ellipsoid. The inverse of projectOffsetGrid has the same parameters;
     * unprojectOffsetGrid instead matches projectAltGrid.
     */
    public void unprojectAltGrid() {
        inverseProjection(6.378137E06, 0.0033528106647474805, 600000.0, 400000.0, 0.9999, 128.0, 38.0);
    }

    public void unprojectLatLon(double lon, double lat) {
        inverseProjection(6.378137E06, 0.0033528106647474805, 500000.0, 200000.0, 1.0, lon, lat);
    }

    /**
     * Only easting and northing are copied. Datum parameters set through setHelmertParams start
     * again at zero in the copy.
     */
    @Override
    public CoordinateConverter clone() {
        return new CoordinateConverter(easting, northing);
    }

    public void projectGridCorrected() {
        // The central meridian is 127 degrees plus 0.0028902777777777776, the same offset that
        // projectWithMeridianOffset adds to its lon argument. The grid correction must run after
        // the projection because it works on projected values.
        forwardProjection(6.377397155E06, 0.0033427731799399794, 500000.0, 200000.0, 1.0, 127.00289027777778, 38.0);
        applyGridCorrection(true);
    }

    /**
     * Uses the same ellipsoid and origin as unprojectOffsetGrid, so the two are a forward/inverse
     * pair.
     */
    public void projectAltGrid() {
        forwardProjection(6.377397155E06, 0.0033427731799399794, 600000.0, 400000.0, 0.9999, 128.0, 38.0);
    }

    /**
     * The origin is the minimum corner; containment is tested by the offset from origin being
     * within 0..width and 0..height.
     */
    private class GridRegion {
        public double originX;
        public double originY;
        public double width;
        public double height;

        public GridRegion(double originX, double originY, double width, double height) {
            this.originX = originX;
            this.originY = originY;
            this.width = width;
            this.height = height;
        }
    }

    public void projectWithMeridianOffset(double lon, double lat) {
        // lon and lat are the projection origin; the projected point comes from the fields.
        forwardProjection(6.377397155E06, 0.0033427731799399794, 500000.0, 200000.0, 1.0, lon + 0.0028902777777777776, lat);
    }

    public void transformDatumInPlace() {
        // Datum transformation parameters
        setHelmertParams(115.80, -474.99, -674.11, 1.16, -2.31, -1.63, -6.43, 1.0);

        // Fields are read as northing = latitude and easting = longitude in degrees. The height is
        // fixed at 0 and not returned.
        double[] result = transformDatum(northing, easting, 0.0, 6.377397155E06, 0.0033427731799399794);
        // transformDatum returns [lat, lon] = [result[0], result[1]]
        // Store longitude in easting, latitude in northing
        easting = result[1];
        northing = result[0];
    }

    public void unprojectGridCorrected() {
        // The grid correction must be undone on the grid values before the inverse projection,
        // mirroring projectGridCorrected in reverse order.
        applyGridCorrection(false);
        inverseProjection(6.377397155E06, 0.0033427731799399794, 500000.0, 200000.0, 1.0, 127.00289027777778, 38.0);
    }

    public void unprojectOffsetGrid() {
        inverseProjection(6.377397155E06, 0.0033427731799399794, 600000.0, 400000.0, 0.9999, 128.0, 38.0);
    }

    public void unprojectWithMeridianOffset(double lon, double lat) {
        inverseProjection(6.377397155E06, 0.0033427731799399794, 500000.0, 200000.0, 1.0, lon + 0.0028902777777777776, lat);
    }

    public void unprojectUtm(double lon, double lat) {
        // The Helmert state set here is read only by transformDatum and transformFromWgs84, not by
        // the projection.
        setHelmertParams(115.80, -474.99, -674.11, 1.16, -2.31, -1.63, -6.43, 1.0);
        // The false northing is 0, the false easting 500000 and the scale 0.9996. lon and lat give
        // the origin, so lon must be the zone's central meridian.
        inverseProjection(6.378137E06, 0.0033528106647474805, 0.0, 500000.0, 0.9996, lon, lat);
    }

    public void unprojectGridRounded() {
        // The division by 2.5 undoes the scaling from projectGridRounded, which uses the same
        // ellipsoid and origin.
        easting = easting / 2.5;
        northing = northing / 2.5;
        inverseProjection(6.378137E06, 0.0033528106647474805, 500000.0, 200000.0, 1.0, 127.0, 38.0);
    }

    /**
     * The WGS84-to-Bessel datum step, the inverse of transformDatumInPlace.
     */
    public void unprojectScaledGrid() {
        // Datum transformation parameters
        setHelmertParams(115.80, -474.99, -674.11, 1.16, -2.31, -1.63, -6.43, 1.0);

        // The fields must hold WGS84 latitude and longitude in degrees. The result is on the
        // ellipsoid passed in, with longitude in the range 0 up to 360.
        double[] result = transformFromWgs84(northing, easting, 0.0, 6.377397155E06, 0.0033427731799399794);
        // transformFromWgs84 returns [lat, lon] = [result[0], result[1]]
        // Store longitude in easting, latitude in northing
        easting = result[1];
        northing = result[0];
    }

    public void projectUtm(double lon, double lat) {
        setHelmertParams(115.80, -474.99, -674.11, 1.16, -2.31, -1.63, -6.43, 1.0);
        forwardProjection(6.378137E06, 0.0033528106647474805, 0.0, 500000.0, 0.9996, lon, lat);
    }

    /**
     * Applies 3-parameter or 7-parameter datum transformation from WGS84
     * Uses helmert or molodensky based on transformMode
     * Returns result array: [lat, lon] (does not mutate state)
     * @param lat Latitude in degrees
     * @param lon Longitude in degrees
     * @param h Height above ellipsoid
     * @param a Semi-major axis of the target ellipsoid
     * @param f Flattening of the target ellipsoid
     * @return Array containing transformed [latitude, longitude]
     */
    private double[] transformFromWgs84(double lat, double lon, double h, double a, double f)
    {
        // The input is converted from WGS84; the forward helmert or molodensky moves it to the
        // target datum before converting back to geodetic on (a, f).
        double[] wgs84 = geodeticToWgs84Cartesian(lat, lon, h);
        double[] transformed;

        if (transformMode == 1)
        {
            transformed = molodensky(wgs84[0], wgs84[1], wgs84[2]);
        }
        else
        {
            transformed = helmert(wgs84[0], wgs84[1], wgs84[2]);
        }

        // Convert back to geodetic coordinates using target ellipsoid
        return cartesianToGeodetic(transformed[0], transformed[1], transformed[2], a, f);
    }

    public void projectGridRounded() {
        forwardProjection(6.378137E06, 0.0033528106647474805, 500000.0, 200000.0, 1.0, 127.0, 38.0);
        // Math.round rounds half up for negatives too, so this can differ from
        // applyGridCorrection's (int)(x+0.5) for negative values. For example, -0.6 gives -1 here
        // and 0 there.
        easting = Math.round(easting * 2.5);
        northing = Math.round(northing * 2.5);
    }

    /**
     * Uses the same ellipsoid and origin as unprojectAltGrid, so the two are a forward/inverse
     * pair.
     */
    public void projectOffsetGrid() {
        forwardProjection(6.378137E06, 0.0033528106647474805, 600000.0, 400000.0, 0.9999, 128.0, 38.0);
    }
}
