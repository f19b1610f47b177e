// Stand-in for the Instagram web server, which can't be had here. A small HTTPS server that answers
// the app's own URLs from a data folder: post pages (/p/<shortcode>/), profile pages (/<username>),
// the next page of a user's posts (/graphql/query/) and the media those pages name (/media/...).
// Data folder: <username>/user.properties and avatar.png, and a folder per post, NN_<shortcode>
// (a higher NN is newer), holding post.properties (caption, location) and its media: N.png for an
// image, N.mp4 with N.png as its preview for a video.
package instagram;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class InstagramServer
{
    private static final String MediaUrl = "https://www.instagram.com/media/";
    private static final String Password = "standin";
    private static final int PageSize = 12;
    private static final int Piece = 8192;
    private static final ObjectMapper Json = new ObjectMapper();
    private final File Data;

    private InstagramServer(File data)
    {
        Data = data;
    }

    /**
     * Starts the server once per JVM on 127.0.0.1:443. Its keystore, made with keytool at the first
     * start, lies where javax.net.ssl.trustStore points, so the JVM trusts it.
     */
    public static synchronized void Start(File data) throws Exception
    {
        if (System.getProperty("instagram.standin.started") != null) return;
        File Store = new File(System.getProperty("javax.net.ssl.trustStore", "target/instagram.p12"));
        if (!Store.exists())
        {
            Process Keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "instagram", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=instagram.com", "-ext", "SAN=dns:instagram.com,dns:www.instagram.com",
                    "-storetype", "PKCS12", "-keystore", Store.getPath(), "-storepass", Password, "-keypass", Password)
                    .inheritIO().start();
            if (Keytool.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore Keys = KeyStore.getInstance("PKCS12");
        try (InputStream In = new FileInputStream(Store))
        {
            Keys.load(In, Password.toCharArray());
        }
        KeyManagerFactory Managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        Managers.init(Keys, Password.toCharArray());
        SSLContext Context = SSLContext.getInstance("TLS");
        Context.init(Managers.getKeyManagers(), null, null);
        ServerSocket Listener = Context.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getLoopbackAddress());
        System.setProperty("instagram.standin.started", data.getPath());

        InstagramServer Server = new InstagramServer(data);
        ExecutorService Workers = Executors.newCachedThreadPool(Task ->
        {
            Thread Worker = new Thread(Task, "instagram-standin");
            Worker.setDaemon(true);
            return Worker;
        });
        Workers.execute(() ->
        {
            while (true)
            {
                try
                {
                    Socket Connection = Listener.accept();
                    Workers.execute(() -> Server.Answer(Connection));
                } catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    private void Answer(Socket Connection)
    {
        try (Socket Closing = Connection)
        {
            InputStream In = Connection.getInputStream();
            // The app sends raw quotes and braces in the query, so the request line is read as it is.
            String RequestLine = ReadLine(In);
            while (!ReadLine(In).isEmpty()) ;
            String Target = RequestLine.substring(RequestLine.indexOf(' ') + 1, RequestLine.lastIndexOf(" HTTP/"));
            String Path = Target.contains("?") ? Target.substring(0, Target.indexOf('?')) : Target;
            String Query = Target.contains("?") ? URLDecoder.decode(Target.substring(Target.indexOf('?') + 1), StandardCharsets.UTF_8) : "";
            String[] Parts = Arrays.stream(Path.split("/")).filter(s -> !s.isEmpty()).toArray(String[]::new);

            byte[] Body = null;
            String Type = "text/html; charset=utf-8";
            if (Parts.length == 3 && Parts[0].equals("media"))
            {
                Body = Media(Integer.parseInt(Parts[1]), Parts[2]);
                Type = Parts[2].endsWith(".mp4") ? "video/mp4" : "image/png";
            } else if (Parts.length == 2 && Parts[0].equals("graphql"))
            {
                Body = NextPage(Query);
                Type = "application/json";
            } else if (Parts.length == 2 && Parts[0].equals("p"))
            {
                Body = PostPage(Parts[1]);
            } else if (Parts.length == 1)
            {
                Body = ProfilePage(Parts[0]);
            }
            OutputStream Out = Connection.getOutputStream();
            if (Body == null)
            {
                Body = "Not Found".getBytes(StandardCharsets.UTF_8);
                Out.write(("HTTP/1.1 404 Not Found\r\nContent-Length: " + Body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            } else
            {
                // Every answer carries Connection: close, and the socket is closed after one
                // request, so each request needs a new TLS connection; the real site keeps
                // connections open for reuse.
                Out.write(("HTTP/1.1 200 OK\r\nContent-Type: " + Type + "\r\nContent-Length: " + Body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            }
            // the body goes out in pieces, as over a network, so a download can be followed
            for (int Sent = 0; Sent < Body.length; Sent += Piece)
            {
                // The 50 ms pause between 8192-byte pieces exists only in this stub, to slow a
                // download so that its progress can be seen. For example, a 20000-byte body goes
                // out as 8192, 8192 and 3616 bytes, with two pauses between them, about 100 ms in
                // all; the real server adds no such delay.
                if (Sent > 0) Thread.sleep(50);
                Out.write(Body, Sent, Math.min(Piece, Body.length - Sent));
                Out.flush();
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private static String ReadLine(InputStream In) throws IOException
    {
        StringBuilder Line = new StringBuilder();
        int c;
        while ((c = In.read()) != -1 && c != '\n')
        {
            if (c != '\r') Line.append((char) c);
        }
        return Line.toString();
    }

    // ---- data folder

    private static class User
    {
        String Name;
        Properties Props;
        File Folder;
        List<Post> Posts = new ArrayList<>();
    }

    private static class Post
    {
        String Shortcode;
        Properties Props;
        // medium number -> its image (the preview for a video) and its video, if any
        TreeMap<Integer, File[]> Media = new TreeMap<>();
    }

    private List<User> Users() throws IOException
    {
        List<User> Users = new ArrayList<>();
        for (File Folder : List(Data))
        {
            if (!new File(Folder, "user.properties").exists()) continue;
            User U = new User();
            U.Name = Folder.getName();
            U.Folder = Folder;
            U.Props = Load(new File(Folder, "user.properties"));
            for (File PostFolder : List(Folder))
            {
                if (!PostFolder.isDirectory()) continue;
                Post P = new Post();
                P.Shortcode = PostFolder.getName().substring(PostFolder.getName().indexOf('_') + 1);
                P.Props = Load(new File(PostFolder, "post.properties"));
                for (File File : List(PostFolder))
                {
                    Matcher M = Pattern.compile("(\\d+)\\.(png|mp4)").matcher(File.getName());
                    if (!M.matches()) continue;
                    File[] Medium = P.Media.computeIfAbsent(Integer.parseInt(M.group(1)), n -> new File[2]);
                    Medium[M.group(2).equals("png") ? 0 : 1] = File;
                }
                // newest first
                U.Posts.add(0, P);
            }
            Users.add(U);
        }
        return Users;
    }

    private static List<File> List(File Folder)
    {
        File[] Files = Folder.listFiles();
        if (Files == null) return new ArrayList<>();
        Arrays.sort(Files);
        return Arrays.asList(Files);
    }

    private static Properties Load(File File) throws IOException
    {
        Properties Props = new Properties();
        try (InputStream In = new FileInputStream(File))
        {
            Props.load(new java.io.InputStreamReader(In, StandardCharsets.UTF_8));
        }
        return Props;
    }

    // ---- answers

    private byte[] Media(int Width, String Name) throws IOException
    {
        File Found = null;
        for (User U : Users())
        {
            if (Name.equals(U.Name + ".png")) Found = new File(U.Folder, "avatar.png");
            for (Post P : U.Posts)
            {
                for (Map.Entry<Integer, File[]> Medium : P.Media.entrySet())
                {
                    String Stem = P.Shortcode + "_" + Medium.getKey();
                    if (Name.equals(Stem + ".png")) Found = Medium.getValue()[0];
                    if (Name.equals(Stem + ".mp4")) Found = Medium.getValue()[1];
                }
            }
        }
        if (Found == null || !Found.exists()) return null;
        if (Name.endsWith(".mp4")) return Files.readAllBytes(Found.toPath());
        BufferedImage Image = ImageIO.read(Found);
        // an image at another width than its own is scaled to it
        if (Width == 0 || Width == Image.getWidth()) return Files.readAllBytes(Found.toPath());
        int Height = Image.getHeight() * Width / Image.getWidth();
        BufferedImage Scaled = new BufferedImage(Width, Height, BufferedImage.TYPE_INT_RGB);
        Scaled.createGraphics().drawImage(Image, 0, 0, Width, Height, null);
        ByteArrayOutputStream Out = new ByteArrayOutputStream();
        ImageIO.write(Scaled, "png", Out);
        return Out.toByteArray();
    }

    private byte[] PostPage(String Shortcode) throws IOException
    {
        for (User U : Users())
        {
            for (Post P : U.Posts)
            {
                if (!P.Shortcode.equals(Shortcode)) continue;
                Map<String, Object> Media = Medium(P, P.Media.firstKey());
                if (P.Media.size() > 1)
                {
                    List<Object> Children = new ArrayList<>();
                    for (int n : P.Media.keySet()) Children.add(Map.of("node", Medium(P, n)));
                    Media.put("edge_sidecar_to_children", Map.of("edges", Children));
                }
                Media.put("edge_media_to_caption", Map.of("edges", List.of(Map.of("node", Map.of("text", P.Props.getProperty("caption", ""))))));
                if (P.Props.containsKey("location")) Media.put("location", Map.of("name", P.Props.getProperty("location")));
                Map<String, Object> Owner = new LinkedHashMap<>();
                Owner.put("id", U.Props.getProperty("id"));
                Owner.put("username", U.Name);
                Owner.put("full_name", U.Props.getProperty("full_name"));
                Owner.put("profile_pic_url", MediaUrl + "0/" + U.Name + ".png");
                Owner.put("is_verified", Boolean.parseBoolean(U.Props.getProperty("verified")));
                Media.put("owner", Owner);
                return Page("PostPage", Map.of("shortcode_media", Media));
            }
        }
        return null;
    }

    private byte[] ProfilePage(String Name) throws IOException
    {
        for (User U : Users())
        {
            if (!U.Name.equals(Name)) continue;
            Map<String, Object> Profile = new LinkedHashMap<>();
            Profile.put("biography", U.Props.getProperty("biography"));
            Profile.put("edge_followed_by", Map.of("count", Long.parseLong(U.Props.getProperty("followers"))));
            Profile.put("edge_follow", Map.of("count", Long.parseLong(U.Props.getProperty("follows"))));
            Profile.put("profile_pic_url_hd", MediaUrl + "0/" + U.Name + ".png");
            Profile.put("edge_owner_to_timeline_media", Timeline(U, 0, PageSize));
            return Page("ProfilePage", Map.of("user", Profile));
        }
        return null;
    }

    private byte[] NextPage(String Query) throws IOException
    {
        Matcher Id = Pattern.compile("\"id\":\"([^\"]*)\"").matcher(Query);
        Matcher First = Pattern.compile("\"first\":(\\d+)").matcher(Query);
        // Only a cursor made of digits matches here, so a query must carry a cursor that this
        // server produced itself, or it gets 404.
        Matcher After = Pattern.compile("\"after\":\"(\\d+)\"").matcher(Query);
        if (!Id.find() || !First.find() || !After.find()) return null;
        for (User U : Users())
        {
            if (!U.Props.getProperty("id").equals(Id.group(1))) continue;
            Map<String, Object> Timeline = Timeline(U, Integer.parseInt(After.group(1)), Integer.parseInt(First.group(1)));
            return Json.writeValueAsBytes(Map.of("data", Map.of("user", Map.of("edge_owner_to_timeline_media", Timeline))));
        }
        return null;
    }

    /**
     * The posts from index From on, at most Count of them; the cursor is the index after the last.
     */
    private Map<String, Object> Timeline(User U, int From, int Count) throws IOException
    {
        int To = Math.min(U.Posts.size(), From + Count);
        List<Object> Edges = new ArrayList<>();
        for (Post P : U.Posts.subList(Math.min(From, To), To))
        {
            int n = P.Media.firstKey();
            BufferedImage Image = ImageIO.read(P.Media.get(n)[0]);
            Map<String, Object> Node = new LinkedHashMap<>();
            Node.put("is_video", P.Media.get(n)[1] != null);
            Node.put("shortcode", P.Shortcode);
            // Media URLs point back at this server's /media/<width>/ path, where width 0 means the
            // stored size; real responses point at separate content hosts.
            Node.put("display_url", MediaUrl + "0/" + P.Shortcode + "_" + n + ".png");
            Node.put("dimensions", Map.of("height", Image.getHeight(), "width", Image.getWidth()));
            Edges.add(Map.of("node", Node));
        }
        Map<String, Object> Timeline = new LinkedHashMap<>();
        Timeline.put("count", U.Posts.size());
        // The cursor is the index of the next post as a decimal string, unlike the opaque token
        // the real site returns. For example, with 30 posts the first page covers indexes 0 to 11,
        // and To = min(30, 0 + 12) = 12, so end_cursor is "12" and has_next_page is true.
        Timeline.put("page_info", Map.of("has_next_page", To < U.Posts.size(), "end_cursor", String.valueOf(To)));
        Timeline.put("edges", Edges);
        return Timeline;
    }

    /**
     * One medium: its image in three sizes, and its video if it has one.
     */
    private Map<String, Object> Medium(Post P, int n) throws IOException
    {
        File[] Files = P.Media.get(n);
        BufferedImage Image = ImageIO.read(Files[0]);
        List<Object> Resources = new ArrayList<>();
        for (int Width : new int[]{Image.getWidth() / 2, Image.getWidth() * 3 / 4, Image.getWidth()})
        {
            Resources.add(Map.of("src", MediaUrl + Width + "/" + P.Shortcode + "_" + n + ".png",
                    "config_width", Width, "config_height", Image.getHeight() * Width / Image.getWidth()));
        }
        Map<String, Object> Medium = new LinkedHashMap<>();
        Medium.put("display_resources", Resources);
        Medium.put("is_video", Files[1] != null);
        if (Files[1] != null) Medium.put("video_url", MediaUrl + "0/" + P.Shortcode + "_" + n + ".mp4");
        return Medium;
    }

    private static byte[] Page(String Entry, Object Graphql) throws IOException
    {
        String Shared = Json.writeValueAsString(Map.of("entry_data", Map.of(Entry, List.of(Map.of("graphql", Graphql)))));
        return ("<!DOCTYPE html>\n<html><head><title>Instagram</title></head><body>\n"
                + "<script type=\"text/javascript\">window._sharedData = " + Shared + ";</script>\n"
                + "<script type=\"text/javascript\">window.__initialDataLoaded(window._sharedData);</script>\n"
                + "</body></html>\n").getBytes(StandardCharsets.UTF_8);
    }
}
