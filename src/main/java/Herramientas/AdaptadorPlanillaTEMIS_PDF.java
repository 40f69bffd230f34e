package Herramientas;

import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Adaptador PDF -> FilaSimacel (AdaptadorPlanillaOperador.FilaSimacel)
 *
 * - Un EVENTO por hora (dos líneas: fecha+dirección y hora+datos)
 * - Orden final por FechaHora (inicio) ASC (sin depender de id)
 * - Datos numéricos LITERAL
 * - ID fallback si falta: PROV-LOC-ddMMyyyyHHmmss (colisión: -02, -03...)
 * - Manejo filas "NO DISPONIBLE" sin cola de 6 números: Origen/Destino OK, sin celda/lat/lon
 * - IMSI/IMEI NO se usan para Origen/Destino
 */
public class AdaptadorPlanillaTEMIS_PDF {

    public enum Modo { AUTO, ASISTIDO }

    private enum TipoEvento { DATOS, LLAMADA, MENSAJE, DESCONOCIDO }

    private enum FiltroImportacion {
        SOLO_DATOS,
        SOLO_LLAMADAS_SMS,
        TODO_MEZCLADO,
        AUTO_MAYORIA
    }

    /**
     * Any failure, including an unreadable PDF, reports false instead of throwing. The checks
     * mirror esPlanillaCompatible_porTexto.
     */
    public static boolean esPlanillaCompatible(File archivoPdf) {
        try {
            String txt = extraerTexto(archivoPdf);
            if (txt == null) return false;
            String up = txt.toUpperCase(Locale.ROOT);

            return up.contains("REPORTE DE TRAFICO") &&
                   up.contains("TRAFICO") &&
                   up.contains("CELDA");
        } catch (Exception e) {
            return false;
        }
    }

    public static AdaptadorPlanillaOperador.ResultadoAdaptacion adaptar(File archivoPdf, Modo modo) throws Exception {

        if (archivoPdf == null || !archivoPdf.exists()) throw new Exception("Archivo inexistente.");
        // The extension check ignores case.
        if (!archivoPdf.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) throw new Exception("El archivo no es PDF.");

        String texto = extraerTexto(archivoPdf);
        // Blank text usually means the pages hold images only, so it fails here before the format
        // check.
        if (texto == null || texto.trim().isEmpty()) {
            throw new Exception("No se pudo extraer texto del PDF (vacío). Posible PDF escaneado/imagen.");
        }

        if (!esPlanillaCompatible_porTexto(texto)) {
            throw new Exception("El PDF no coincide con un formato de reporte de operador compatible.");
        }

        String operador = "SIN_OPERADOR";

        List<RegistroTEMIS> regs = parsearRegistros(texto);
        // An empty result is still a valid LLAMADAS_SMS result with no rows, not an error.
        if (regs == null || regs.isEmpty()) {
            AdaptadorPlanillaOperador.ResultadoAdaptacion vacio = new AdaptadorPlanillaOperador.ResultadoAdaptacion();
            vacio.tipoResultado = AdaptadorPlanillaOperador.TipoResultado.LLAMADAS_SMS;
            vacio.metadatos = new AdaptadorPlanillaOperador.MetadatosConsulta();
            vacio.filasSimacel = new ArrayList<>();
            vacio.hojaResultado = "PDF Operador";
            vacio.hojaTecnicos = null;
            vacio.hojaCriterio = null;
            vacio.headerRowResultado = 0;
            vacio.headerRowTecnicos = 0;
            return vacio;
        }

        // Conteo para elegir filtro si hay mezcla
        int cantDatos = 0, cantLlam = 0;
        for (RegistroTEMIS r : regs) {
            if (r.tipo == TipoEvento.DATOS) cantDatos++;
            else if (r.tipo == TipoEvento.LLAMADA || r.tipo == TipoEvento.MENSAJE) cantLlam++;
        }

        FiltroImportacion filtro = decidirFiltro(modo, cantDatos, cantLlam);

        // Fallback mapping por (provincia-localidad-ddMMyyyyHHmmss)
        Map<String, Integer> contadorFallback = new HashMap<>();

        // Luego vamos a ordenar por inicioDT y RE-asignar ord 1..N
        List<BufferFila> buffer = new ArrayList<>();
        int ordenLectura = 0;

        for (RegistroTEMIS r : regs) {

            if (filtro == FiltroImportacion.SOLO_DATOS && r.tipo != TipoEvento.DATOS) continue;
            if (filtro == FiltroImportacion.SOLO_LLAMADAS_SMS && !(r.tipo == TipoEvento.LLAMADA || r.tipo == TipoEvento.MENSAJE)) continue;
            if (r.inicioDT == null) continue;

            AdaptadorPlanillaOperador.FilaSimacel fs = new AdaptadorPlanillaOperador.FilaSimacel();

            fs.empresa = operador;
            fs.causaExpediente = "";

            // -------- ID (celda) --------
            // Caso "NO DISPONIBLE": NO hay cola de 6 nros => no hay ID real => vacío
            boolean traeDatosCelda = r.tieneDatosCelda();     // lat/lon / radio / azimut / apertura
            boolean esFilaSinCelda = r.esFilaSinDatosCelda(); // status NO DISPONIBLE + sin cola técnica

            String id = safe(r.idCelda);

            // An empty ID stays empty when the row has no cell data. A fallback ID is generated
            // only when geometry exists but no ID pattern matched.
            if (id.isEmpty()) {
                if (esFilaSinCelda || !traeDatosCelda) {
                    id = "";
                } else {
                    // Caso raro: hay datos de celda pero no se encontró ID => fallback
                    id = generarIdFallback(r.provincia, r.localidad, r.inicioDT, contadorFallback);
                }
            }
            fs.celda = id;

            // -------- Calle / marcador --------
            // Si NO hay datos de celda (cola técnica/coords), mantener el marcador
            if (esFilaSinCelda || !traeDatosCelda) {
                // This marker replaces the street whenever no geometry exists, even if an address
                // was parsed.
                fs.calle = "SIN_DATOS_CELDA";
            } else {
                fs.calle = safe(r.calle);
            }

            fs.nro = "";
            fs.localidad = safe(r.localidad);
            fs.provincia = safe(r.provincia);

            // -------- Geometría (LITERAL) --------
            fs.lat    = parseDoubleFlexible(r.lat);
            fs.lon    = parseDoubleFlexible(r.lon);
            fs.azimut = parseDoubleFlexible(r.azimut);
            fs.radioCobertura = parseDoubleFlexible(r.radioKm);
            fs.apertura = parseDoubleFlexible(r.aperturaHorizontal);

            // -------- Origen / Destino (sin IMSI/IMEI) --------
            fs.origen  = safe(r.ani);
            fs.destino = safe(r.nroB);

            // -------- Tiempos --------
            fs.inicio = formatear(r.inicioDT);
            fs.fin    = formatear(r.inicioDT); // sin fin real en reporte, seteamos igual
            // Missing bytes become 0, so duracionSeg is never null.
            fs.duracionSeg = (r.bytes != null) ? r.bytes.longValue() : 0L;

            // -------- Tipo --------
            if (r.tipo == TipoEvento.DATOS) fs.tipo = "DATOS";
            else if (r.tipo == TipoEvento.MENSAJE) fs.tipo = "SMS";
            else if (r.tipo == TipoEvento.LLAMADA) fs.tipo = "LLAMADA";
            else fs.tipo = "";

            BufferFila bf = new BufferFila();
            bf.fs = fs;
            bf.inicioDT = r.inicioDT;
            bf.ordenLectura = ordenLectura++;
            buffer.add(bf);
        }

        // ====== ORDEN FINAL POR FECHAHORA (ASC) ======
        buffer.sort(Comparator
                .comparing((BufferFila b) -> b.inicioDT)
                .thenComparingInt(b -> b.ordenLectura)
        );

        // Re-asignar ord 1..N
        int ord = 1;
        List<AdaptadorPlanillaOperador.FilaSimacel> filas = new ArrayList<>();
        for (BufferFila b : buffer) {
            // ord is renumbered 1..N after sorting, so it follows time order and not the order of
            // the PDF.
            b.fs.ord = ord++;
            filas.add(b.fs);
        }

        AdaptadorPlanillaOperador.ResultadoAdaptacion out = new AdaptadorPlanillaOperador.ResultadoAdaptacion();
        out.metadatos = new AdaptadorPlanillaOperador.MetadatosConsulta();

        out.filasSimacel = filas;
        out.tipoResultado = AdaptadorPlanillaOperador.TipoResultado.LLAMADAS_SMS;
        out.hojaResultado = "PDF Operador";
        out.hojaTecnicos = null;
        out.hojaCriterio = null;
        out.headerRowResultado = 0;
        out.headerRowTecnicos = 0;

        return out;
    }

    // =================== MODELOS INTERNOS ===================

    private static class BufferFila {
        AdaptadorPlanillaOperador.FilaSimacel fs;
        LocalDateTime inicioDT;
        int ordenLectura;
    }

    private static class RegistroTEMIS {
        LocalDateTime inicioDT;

        // ORIGEN (ANI)
        String ani;

        // DESTINO
        String nroB;     // LLAMADA/MENSAJE => "ENTRANTE X"; DATOS => dominio
        Long bytes;

        // Celda / ubicación
        String idCelda;
        String calle;
        String localidad;
        String provincia;

        // Técnicos (si vienen)
        String lat, lon, radioKm, azimut;
        String aperturaVertical, aperturaHorizontal;

        TipoEvento tipo;

        // guardamos línea hora cruda para detectar "NO DISPONIBLE" + no-cola
        String lineaHoraRaw;

        // cola de 6 encontrada?
        boolean colaTecnicaEncontrada;

        boolean tieneDatosCelda() {
            // && binds tighter than ||. Lat and lon must both be present, or any one of radius,
            // azimuth or horizontal aperture is enough on its own.
            return !safe(lat).isEmpty() && !safe(lon).isEmpty()
                    || !safe(radioKm).isEmpty()
                    || !safe(azimut).isEmpty()
                    || !safe(aperturaHorizontal).isEmpty();
        }

        boolean esFilaSinDatosCelda() {
            // Caso: "... NO DISPONIBLE ... <numeros>" SIN cola de 6 al final
            String up = safe(lineaHoraRaw).toUpperCase(Locale.ROOT);
            boolean noDisp = up.contains("NO DISPONIBLE");
            // A "NO DISPONIBLE" line counts as having no cell data only when no six-number tail
            // was found. A tail found on such a line still counts as cell data.
            return noDisp && !colaTecnicaEncontrada;
        }
    }

    // =================== PDF TO TEXT ===================

    private static String extraerTexto(File pdf) throws Exception {
        try (PDDocument document = PDDocument.load(pdf)) {
            PDFTextStripper stripper = new PDFTextStripper();
            // Sorting text by position keeps each date line directly above its hour line. The
            // two-line event pairing in parsearRegistros depends on that order.
            stripper.setSortByPosition(true);
            return stripper.getText(document);
        }
    }

    // =================== VALIDACION ===================

    private static boolean esPlanillaCompatible_porTexto(String texto) {
        String up = texto.toUpperCase(Locale.ROOT);
        return up.contains("REPORTE DE TRAFICO") && up.contains("TRAFICO") && up.contains("CELDA");
    }

    private static FiltroImportacion decidirFiltro(Modo modo, int cantDatos, int cantLlam) {
        boolean hayDatos = cantDatos > 0;
        boolean hayLlam  = cantLlam  > 0;
        boolean mezcla = hayDatos && hayLlam;

        // Without a mix, the filter is SOLO_DATOS when data exists, otherwise SOLO_LLAMADAS_SMS.
        // Messages count together with calls.
        if (!mezcla) return hayDatos ? FiltroImportacion.SOLO_DATOS : FiltroImportacion.SOLO_LLAMADAS_SMS;

        if (modo == Modo.AUTO) return FiltroImportacion.TODO_MEZCLADO;

        // ASISTIDO: queda en TODO_MEZCLADO por defecto (sirve como base)
        return FiltroImportacion.TODO_MEZCLADO;
    }

    // =================== PARSER ===================

    private static List<RegistroTEMIS> parsearRegistros(String texto) {
        // Removing \r lets CRLF text split into the same lines as LF text.
        String[] lineas = texto.replace("\r", "").split("\n");

        // Fecha: "yyyy-MM-dd <dirección...>"
        Pattern pFecha = Pattern.compile(
                "^\\s*(\\d{4}-\\d{2}-\\d{2})\\s+(.*)$"
        );

        // Hora: "HH:mm:ss <datos del evento...>"
        Pattern pHora = Pattern.compile(
                "^\\s*(\\d{2}:\\d{2}:\\d{2})\\s+(.*)$"
        );

        List<RegistroTEMIS> out = new ArrayList<>();

        String fechaActual = null;
        String lineaFecha = null;

        String horaActual = null;
        String lineaHora = null;

        for (String raw : lineas) {
            String ln = raw == null ? "" : raw.trim();
            if (ln.isEmpty()) continue;

            Matcher mf = pFecha.matcher(ln);
            // A new date line closes the previous event, so a record is built only when the next
            // date line arrives or the loop ends. A date with no matching hour line is dropped.
            if (mf.find()) {
                // guardar evento previo si estaba completo
                if (fechaActual != null && horaActual != null && lineaFecha != null && lineaHora != null) {
                    RegistroTEMIS r = construirRegistro(fechaActual, lineaFecha, horaActual, lineaHora);
                    // Records whose date or time does not parse, or whose type is not recognised,
                    // are discarded here, so every record returned carries a non-null inicioDT and
                    // a known type.
                    if (r != null && r.inicioDT != null && r.tipo != TipoEvento.DESCONOCIDO) out.add(r);
                }

                fechaActual = mf.group(1);
                lineaFecha = safe(mf.group(2));
                horaActual = null;
                lineaHora = null;
                continue;
            }

            // Only the first hour line after a date is kept. Later hour lines are ignored until
            // another date line resets horaActual, so each event has one date line and one hour
            // line.
            if (fechaActual != null && horaActual == null) {
                Matcher mh = pHora.matcher(ln);
                if (mh.find()) {
                    horaActual = mh.group(1);
                    lineaHora = safe(mh.group(2));
                }
            }
        }

        // último evento
        if (fechaActual != null && horaActual != null && lineaFecha != null && lineaHora != null) {
            RegistroTEMIS r = construirRegistro(fechaActual, lineaFecha, horaActual, lineaHora);
            if (r != null && r.inicioDT != null && r.tipo != TipoEvento.DESCONOCIDO) out.add(r);
        }

        return out;
    }

    private static RegistroTEMIS construirRegistro(String fecha, String lineaFecha, String hora, String lineaHora) {
        RegistroTEMIS r = new RegistroTEMIS();
        r.lineaHoraRaw = lineaHora;

        r.inicioDT = parseFechaHora(fecha, hora);
        if (r.inicioDT == null) {
            r.tipo = TipoEvento.DESCONOCIDO;
            return r;
        }

        r.tipo = detectarTipo(lineaHora);

        // Parte 1: dirección desde línea fecha
        String dir1 = extraerDireccionParte1(lineaFecha);

        // Separar cuerpo y cola técnica (6 números) si existe
        Segmentos seg = separarCuerpoYColaTecnica(lineaHora);

        String cuerpo = seg.cuerpo;
        String cola   = seg.cola;

        // The tail is read before the body fields so geometry and colaTecnicaEncontrada are set
        // from the same split.
        extraerColaTecnicaDesdeCola(r, cola);

        // localidad/provincia del cuerpo (última secuencia de palabras en mayúsculas)
        extraerLocalidadProvinciaDesdeCuerpo(r, cuerpo);

        // idCelda
        r.idCelda = extraerIdCeldaDesdeCuerpo(cuerpo);

        // ANI origen
        r.ani = extraerANIDesdeCuerpo(cuerpo);

        // Destino + bytes
        r.nroB = extraerNroBDesdeCuerpo(cuerpo, r.tipo);
        r.bytes = extraerBytesDesdeCuerpo(cuerpo, r.nroB);

        // Parte 2 dirección: desde después de disponibilidad hasta antes de localidad/provincia
        String dir2 = extraerDireccionParte2(cuerpo);

        // The street joins the date-line part and the hour-line part. If either part is empty, the
        // extra space is collapsed away.
        r.calle = (dir1 + " " + dir2).replaceAll("\\s+", " ").trim();
        return r;
    }

    private static class Segmentos {
        String cuerpo;
        String cola;
        Segmentos(String c, String t) { cuerpo = c; cola = t; }
    }

    /**
     * Intenta detectar "cola técnica" SOLO si al final existen 6 números con formato:
     * lat lon radio azimut apVert apHoriz
     *
     * Soporta:
     * - lat/lon con coma o punto decimal (al menos 3 decimales)
     * - radio/azimut/aperturas enteros o con decimales
     *
     * Si NO hay cola, devuelve todo como cuerpo.
     */
    private static Segmentos separarCuerpoYColaTecnica(String lineaHora) {
        String x = safe(lineaHora).replaceAll("\\s+", " ").trim();
        if (x.isEmpty()) return new Segmentos("", "");

        // lat/lon -> [-]?\d{1,3}[\.,]\d{3,}
        // radio/azimut/aperturas -> \d+ con decimales opcionales
        Pattern pTail = Pattern.compile(
                "(.*?)\\s+(-?\\d{1,3}[\\.,]\\d{3,})\\s+(-?\\d{1,3}[\\.,]\\d{3,})\\s+(\\d+(?:[\\.,]\\d+)?)\\s+(\\d+(?:[\\.,]\\d+)?)\\s+(\\d+(?:[\\.,]\\d+)?)\\s+(\\d+(?:[\\.,]\\d+)?)\\s*$"
        );
        Matcher m = pTail.matcher(x);
        if (m.matches()) {
            String cuerpo = safe(m.group(1));
            // Commas are kept here. They are converted to dots only when the tail is stored.
            String cola = (m.group(2) + " " + m.group(3) + " " + m.group(4) + " " + m.group(5) + " " + m.group(6) + " " + m.group(7)).trim();
            return new Segmentos(cuerpo, cola);
        }

        // No cola técnica
        return new Segmentos(x, "");
    }

    private static String extraerDireccionParte1(String lineaFecha) {
        String x = safe(lineaFecha).replaceAll("\\s+", " ").trim();
        if (x.isEmpty()) return "";

        // The date line must start with this fixed prefix and digit groups, otherwise part 1 of
        // the address is empty.
        Matcher m = Pattern.compile("^\\s*722-\\d{2}-\\d{3}-\\s*(.*)$", Pattern.CASE_INSENSITIVE).matcher(x);
        if (!m.find()) return "";

        String dir = safe(m.group(1)).trim();
        // quitar "no " inicial duplicado
        if (dir.toLowerCase(Locale.ROOT).startsWith("no no ")) dir = dir.substring(3).trim();
        return dir;
    }

    /**
     * Extrae ID celda según variantes:
     * a) <idCelda> solicit... => captura idCelda
     * b) <idCelda> IMSI/IMEI => captura idCelda
     * c) "celda <idCelda>"
     */
    private static String extraerIdCeldaDesdeCuerpo(String cuerpo) {
        String x = safe(cuerpo);
        if (x.isEmpty()) return "";

        // a) <idCelda> solicit* (solicitudes / solicita)
        Matcher m1 = Pattern.compile("\\b(\\d{6,12})\\s+solicit\\w*\\b", Pattern.CASE_INSENSITIVE).matcher(x);
        if (m1.find()) return m1.group(1);

        // b) <idCelda> (IMSI|IMEI) -> número inmediatamente anterior a IMSI/IMEI
        Matcher m2 = Pattern.compile("\\b(\\d{6,12})\\s+(IMSI|IMEI)\\b", Pattern.CASE_INSENSITIVE).matcher(x);
        if (m2.find()) return m2.group(1);

        // c) patrón genérico "celda 123456"
        Matcher m3 = Pattern.compile("(?i)\\bcelda\\b\\s*(\\d{6,12})\\b").matcher(x);
        if (m3.find()) return m3.group(1);

        return "";
    }

    /**
     * Extrae ANI ORIGEN: primer número entero de 8-15 dígitos.
     * Evita capturar números decimales (8,43 / 2,494...).
     */
    private static String extraerANIDesdeCuerpo(String cuerpo) {
        String x = safe(cuerpo);
        if (x.isEmpty()) return "";

        // Buscamos números "enteros" (8-15 dígitos) que NO estén inmediatamente rodeados por , o .
        // Esto evita decimales tipo 8,43 o 2,494522
        Matcher m = Pattern.compile("(?<![\\d\\.,-])\\b(\\d{8,15})\\b(?![\\d\\.,])").matcher(x);
        if (m.find()) return m.group(1);

        // fallback (por si vino en una sola línea con formatos raros)
        Matcher m2 = Pattern.compile("\\b(\\d{8,15})\\b").matcher(x);
        return m2.find() ? m2.group(1) : "";
    }

    /**
     * Extrae nroB / DESTINO:
     * - DATOS: dominio (vacío si no hay)
     * - LLAMADA/MENSAJE: "ENTRANTE <numero>" => numero; si no, dominio o primer número distinto del ANI
     * NO usa IMSI/IMEI.
     */
    private static String extraerNroBDesdeCuerpo(String cuerpo, TipoEvento tipo) {
        String x = safe(cuerpo);
        if (x.isEmpty()) return "";

        if (tipo == TipoEvento.DATOS) {
            // 1) dominio
            return extraerDominio(x); // para DATOS lo usamos como "Destino"
        }

        // MENSAJE/LLAMADA: normalmente "ENTRANTE <numero>"
        Matcher mEnt = Pattern.compile("(?i)\\bENTRANTE\\b\\s*(\\d{6,15})\\b").matcher(x);
        if (mEnt.find()) return mEnt.group(1);

        // fallback: dominio, o un número que no sea el ANI
        String dom = extraerDominio(x); // por si hubiera
        if (!dom.isEmpty()) return dom;

        String ani = extraerANIDesdeCuerpo(x);
        // buscar un número "grande" que sea distinto del ani
        Matcher mNum = Pattern.compile("(?<![\\d\\.,-])\\b(\\d{6,15})\\b(?![\\d\\.,])").matcher(x);
        // The first standalone 6 to 15 digit number that differs from the ANI is returned. Shorter
        // IDs than the 8-digit ANI minimum qualify here.
        while (mNum.find()) {
            String n = mNum.group(1);
            if (!n.equals(ani)) return n;
        }

        return "";
    }

    private static String extraerDominio(String s) {
        String x = safe(s);
        if (x.isEmpty()) return "";
        // Any token containing a dot matches, for example "wap.gprs" or "8.43". A decimal written
        // with a comma does not.
        Matcher m = Pattern.compile("\\b[a-zA-Z0-9\\-]+\\.[a-zA-Z0-9\\-\\.]+\\b").matcher(x);
        return m.find() ? m.group(0) : "";
    }

    /**
     * Bytes/Duración:
     * - si el destino es un dominio, el PRIMER entero que aparece después del destino
     * - si no, el primer entero del cuerpo
     */
    private static Long extraerBytesDesdeCuerpo(String cuerpo, String nroB) {
        String x = safe(cuerpo);
        if (x.isEmpty()) return null;

        // si destino es dominio, el bytes viene después del dominio
        if (nroB != null && !nroB.trim().isEmpty() && nroB.contains(".")) {
            int idx = x.toLowerCase(Locale.ROOT).indexOf(nroB.toLowerCase(Locale.ROOT));
            if (idx >= 0) {
                String post = x.substring(idx + nroB.length()).trim();
                // At most 12 digits always fit in a long, so parseLong cannot overflow here.
                Matcher m = Pattern.compile("\\b(\\d{1,12})\\b").matcher(post);
                if (m.find()) {
                    try { return Long.parseLong(m.group(1)); } catch (Exception ignored) {}
                }
            }
        }

        // fallback: primer entero suelto en cuerpo
        Matcher m2 = Pattern.compile("\\b(\\d{1,12})\\b").matcher(x);
        if (m2.find()) {
            try { return Long.parseLong(m2.group(1)); } catch (Exception ignored) { return null; }
        }

        return null;
    }

    /**
     * Cola técnica: 6 números: lat lon radio azimut ap-vertical ap-horizontal
     */
    private static void extraerColaTecnicaDesdeCola(RegistroTEMIS r, String cola) {
        String x = safe(cola).replaceAll("\\s+", " ").trim();
        if (x.isEmpty()) {
            r.colaTecnicaEncontrada = false;
            return;
        }

        String[] p = x.split("\\s+");
        // A non-empty tail always has six parts, since it comes from the six-group match.
        if (p.length >= 6) {
            r.colaTecnicaEncontrada = true;

            r.lat    = p[0].replace(",", ".");
            r.lon    = p[1].replace(",", ".");
            r.radioKm = p[2].replace(",", ".");
            r.azimut  = p[3].replace(",", ".");
            r.aperturaVertical = p[4].replace(",", ".");
            r.aperturaHorizontal = p[5].replace(",", ".");
        } else {
            r.colaTecnicaEncontrada = false;
        }
    }

    private static void extraerLocalidadProvinciaDesdeCuerpo(RegistroTEMIS r, String cuerpo) {
        String x = safe(cuerpo).replaceAll("\\s+", " ").trim();
        if (x.isEmpty()) {
            r.localidad = "";
            r.provincia = "";
            return;
        }

        // Tomamos la última ocurrencia de "PALABRAS EN MAYUSCULAS" del cuerpo (ya viene sin cola numérica)

        // patrón: 2 a 4 tokens en mayúsculas (con acentos); el último es la provincia
        Matcher m = Pattern.compile("\\b([A-ZÁÉÍÓÚÑ]{2,}(?:\\s+[A-ZÁÉÍÓÚÑ]{2,}){0,2})\\s+([A-ZÁÉÍÓÚÑ]{2,})\\b")
                .matcher(x);

        String loc = "";
        String prov = "";
        // Matches do not overlap, and the last one in the body wins. Without any match, both
        // fields stay empty.
        while (m.find()) {
            // nos quedamos con la última para que sea roughly la localidad/provincia cerca del final
            loc = m.group(1);
            prov = m.group(2);
        }

        r.localidad = safe(loc);
        r.provincia = safe(prov);
    }

    private static String extraerDireccionParte2(String cuerpo) {
        String x = safe(cuerpo).replaceAll("\\s+", " ").trim();
        if (x.isEmpty()) return "";

        // queremos capturar desde luego de "disponible"/"no disponible" hasta antes de localidad/provincia.
        // 1) cortamos a partir de "disponible" (si existe)
        int idx = indexOfIgnoreCase(x, " disponible ");
        if (idx < 0) idx = indexOfIgnoreCase(x, " no disponible ");
        if (idx < 0) return ""; // no hay

        String post = x.substring(idx).trim();
        post = post.replaceAll("(?i)^no\\s+disponible\\s+", "");
        post = post.replaceAll("(?i)^disponible\\s+", "");

        // 2) Si al final hay un bloque de 2 o más tokens en MAYUS (localidad/provincia), lo removemos.
        String[] toks = post.split("\\s+");
        if (toks.length < 2) return post;

        // leemos desde el final
        int countMay = 0;
        // Only the unbroken run of uppercase tokens at the very end is counted.
        for (int i = toks.length - 1; i >= 0; i--) {
            String t = toks[i];
            if (t.matches("[A-ZÁÉÍÓÚÑ]{2,}")) countMay++;
            else break;
        }

        // si los últimos 2 o más son mayúsculas => los consideramos localidad/provincia y los sacamos
        int end = toks.length;
        // A single trailing uppercase token is kept as part of the street. Two or more are treated
        // as locality/province and removed.
        if (countMay >= 2) {
            end = toks.length - countMay;
        }

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < end; i++) {
            sb.append(toks[i]).append(" ");
        }

        return sb.toString().trim();
    }

    private static int indexOfIgnoreCase(String s, String needle) {
        if (s == null || needle == null) return -1;
        return s.toLowerCase(Locale.ROOT).indexOf(needle.toLowerCase(Locale.ROOT));
    }

    private static TipoEvento detectarTipo(String s) {
        String up = s == null ? "" : s.toUpperCase(Locale.ROOT);
        // A keyword matches only as a space-delimited word with text on both sides. DATOS is
        // checked before LLAMADA and MENSAJE.
        if (up.contains(" DATOS ")) return TipoEvento.DATOS;
        if (up.contains(" LLAMADA ")) return TipoEvento.LLAMADA;
        if (up.contains(" MENSAJE ")) return TipoEvento.MENSAJE;

        // fallback: sin tipo explícito pero con APN de datos
        if (up.contains("WAP.GPRS")) return TipoEvento.DATOS;

        return TipoEvento.DESCONOCIDO;
    }

    // =================== FALLBACK ID ===================

    private static String generarIdFallback(String provincia, String localidad, LocalDateTime dt, Map<String,Integer> contador) {
        String p = tresLetras(provincia);
        String l = tresLetras(localidad);
        // The key is three letters of province, three of locality, and start time to the second,
        // for example "COR-RIO-" followed by 14 digits.
        String base = p + "-" + l + "-" + dt.format(DateTimeFormatter.ofPattern("ddMMyyyyHHmmss"));
        int n = contador.getOrDefault(base, 0) + 1;
        contador.put(base, n);
        // The first use of a key returns it bare. The second gets "-02", the third "-03", and so
        // on. Counts live only for one adaptar call.
        if (n == 1) return base;
        return base + "-" + String.format("%02d", n);
    }

    private static String tresLetras(String s) {
        String x = normalizar(s);
        // An empty name gives "XXX". Shorter names are padded with X after accents are folded and
        // non-letters dropped, so "Río Cuarto" gives "RIO".
        if (x.isEmpty()) return "XXX";
        x = x.toUpperCase(Locale.ROOT).replaceAll("[^A-Z]", "");
        if (x.length() >= 3) return x.substring(0, 3);
        if (x.length() == 2) return x + "X";
        return x + "XX";
    }

    private static String normalizar(String s) {
        if (s == null) return "";
        String x = s.trim().toLowerCase(Locale.ROOT);
        x = x.replace("á","a").replace("é","e").replace("í","i").replace("ó","o").replace("ú","u").replace("ü","u").replace("ñ","n");
        x = x.replaceAll("\\s+", " ");
        return x.trim();
    }

    // =================== HELPERS ===================

    private static LocalDateTime parseFechaHora(String fechaYYYYMMDD, String horaHHMMSS) {
        try {
            // Out-of-range fields, such as hour 25, throw and yield null, which later discards the
            // record.
            return LocalDateTime.parse(fechaYYYYMMDD + " " + horaHHMMSS,
                    DateTimeFormatter.ofPattern("uuuu-MM-dd HH:mm:ss"));
        } catch (Exception e) {
            return null;
        }
    }

    private static String formatear(LocalDateTime dt) {
        if (dt == null) return "";
        // Day and month are not zero-padded, while time fields are.
        return dt.format(DateTimeFormatter.ofPattern("d/M/uuuu HH:mm:ss"));
    }

    /**
     * A decimal comma is accepted. Unparseable text gives null rather than an exception.
     */
    private static Double parseDoubleFlexible(String s) {
        String x = safe(s);
        if (x.isEmpty()) return null;
        try {
            x = x.replace(",", ".").trim();
            return Double.parseDouble(x);
        } catch (Exception e) {
            return null;
        }
    }

    private static String safe(String s) {
        return s == null ? "" : s.trim();
    }
}
